-- The sensor readings that both servlets chart, and the users they read them as.
CREATE DATABASE IF NOT EXISTS smarthomes;

CREATE TABLE IF NOT EXISTS smarthomes.monitored (
  m_id VARCHAR(64) NOT NULL,
  m_item VARCHAR(64) NOT NULL,
  datetime DATETIME NOT NULL,
  value DOUBLE NOT NULL,
  INDEX (m_id, m_item, datetime)
);

CREATE USER IF NOT EXISTS 'user'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'manager'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT SELECT ON smarthomes.* TO 'user'@'localhost';
GRANT SELECT ON smarthomes.* TO 'manager'@'localhost';
