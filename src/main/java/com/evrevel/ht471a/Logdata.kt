/*
 * Plain record of one log entry, filled from JSON by Gson.
 */
package com.evrevel.ht471a

class Logdata(var car_id: String, var uid: String, var serial: String, var tx: String)
