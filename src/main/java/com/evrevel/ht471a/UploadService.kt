package com.evrevel.ht471a

import java.util.concurrent.CopyOnWriteArrayList

object UploadService {

    var run =false
    val stackUnitItems :CopyOnWriteArrayList<()->Unit> = CopyOnWriteArrayList()

//    每秒輪詢一次
    fun start(){
        // Only the first call starts a thread; later calls return at once, so only one 1-second
        // polling loop ever runs.
        if(run){
            return;
        }
        run=true;
        val thread = Thread{
            while (true){
                // Runs a copy of the list, so tasks added during a pass wait for the next pass;
                // each task runs once and is then removed, also when it throws.
                stackUnitItems.toList().map {
                    try { it() } catch (e: Exception) { e.printStackTrace() }
                    stackUnitItems.remove(it)
                }
                Thread.sleep(1000)
            }
        }
        thread.start()
    }

    var run_RealTime =false
    val stackUnit_RealTime :CopyOnWriteArrayList<()->Unit> = CopyOnWriteArrayList()
//    每10毫秒輪詢一次,用於實時 更新
    fun start_RealTime(){
        // Same single-start guard, but this loop polls every 10 ms for real-time updates.
        if(run_RealTime){
            return;
        }
        run_RealTime=true;
        val thread = Thread{
            while (true){
                stackUnit_RealTime.toList().map {
                    try { it() } catch (e: Exception) { e.printStackTrace() }
                    stackUnit_RealTime.remove(it)
                }
                Thread.sleep(10)
            }
        }
        thread.start()
    }
}
