-- The upload server's stand-in for this project: schema of the tables that
-- MysqDatabase.kt INSERTs into (loaded by com.evrevel.stubs.UploadServer).
CREATE DATABASE IF NOT EXISTS ht471memory CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS `ht471memory`.logdata (
  id INT AUTO_INCREMENT PRIMARY KEY,
  car_id VARCHAR(255),
  uid VARCHAR(255),
  serial VARCHAR(255),
  tx TEXT,
  time DATETIME
);

CREATE TABLE IF NOT EXISTS `ht471memory`.datamemory (
  id INT AUTO_INCREMENT PRIMARY KEY,
  car_id VARCHAR(255),
  uid VARCHAR(255),
  ble_serial VARCHAR(255),
  wheel VARCHAR(255),
  unit TEXT,
  rx_count VARCHAR(255),
  `function` VARCHAR(255),
  ble_connect VARCHAR(255),
  ble_rssi VARCHAR(255),
  errortype VARCHAR(255),
  command_memory TEXT,
  time DATETIME
);
