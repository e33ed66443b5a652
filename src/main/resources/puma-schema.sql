-- Tables read and written by DBPumaManager and Autheticator with the names of defaults.properties.
-- Plain SQL that runs on H2 and MariaDB. The user table's columns beyond the ten basic ones
-- (email, language, userdomain, company, division, area, ldapdn) are the users' extra attributes;
-- ldapdn is the LDAP login name read by the Emilceramica LDAP provider.
-- Every statement can run again on a database that already has the tables.

CREATE TABLE IF NOT EXISTS t_user (
    uid VARCHAR(100) NOT NULL PRIMARY KEY,
    fullname VARCHAR(255),
    password VARCHAR(255),
    createdate TIMESTAMP NULL,
    lastlogin TIMESTAMP NULL,
    logincounter INT DEFAULT 0,
    passwordchanged TIMESTAMP NULL,
    passwordexpire INT DEFAULT 0,
    disabled INT DEFAULT 0,
    disabledreason VARCHAR(50),
    email VARCHAR(255),
    language VARCHAR(10),
    userdomain VARCHAR(100),
    company VARCHAR(50),
    division VARCHAR(50),
    area VARCHAR(50),
    ldapdn VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_group (
    gid VARCHAR(100) NOT NULL PRIMARY KEY,
    fullname VARCHAR(255),
    company VARCHAR(50),
    division VARCHAR(50),
    area VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_usergroup (
    uid VARCHAR(100) NOT NULL,
    gid VARCHAR(100) NOT NULL,
    PRIMARY KEY (uid, gid)
);

CREATE TABLE IF NOT EXISTS t_role (
    rid VARCHAR(100) NOT NULL PRIMARY KEY,
    fullname VARCHAR(255),
    description VARCHAR(255),
    company VARCHAR(50),
    division VARCHAR(50),
    area VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_actorrole (
    rid VARCHAR(100) NOT NULL,
    actorid VARCHAR(100) NOT NULL,
    actortype CHAR(1) NOT NULL,
    PRIMARY KEY (rid, actorid, actortype)
);

CREATE TABLE IF NOT EXISTS t_userpermission (
    uid VARCHAR(100) NOT NULL,
    company VARCHAR(50) NOT NULL,
    division VARCHAR(50) NOT NULL,
    area VARCHAR(50) NOT NULL,
    PRIMARY KEY (uid, company, division, area)
);

CREATE TABLE IF NOT EXISTS t_value (
    entity VARCHAR(100) NOT NULL,
    attribute VARCHAR(100) NOT NULL,
    code VARCHAR(100) NOT NULL,
    description VARCHAR(255),
    language VARCHAR(10) NOT NULL,
    position INT DEFAULT 0,
    PRIMARY KEY (entity, attribute, code, language)
);

CREATE TABLE IF NOT EXISTS t_userticket (
    ticket INT NOT NULL PRIMARY KEY,
    password VARCHAR(255),
    userid VARCHAR(100),
    expirationdate TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS t_domainserver (
    name VARCHAR(100) NOT NULL PRIMARY KEY,
    principal VARCHAR(255) NOT NULL,
    credential VARCHAR(255) NOT NULL,
    url VARCHAR(255) NOT NULL,
    context VARCHAR(255) NOT NULL,
    query VARCHAR(255) NOT NULL,
    urlsecondary VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_message (
    idmessage BIGINT NOT NULL PRIMARY KEY,
    content VARCHAR(4000),
    expiration TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS t_accesshistory (
    accesshistoryid BIGINT NOT NULL PRIMARY KEY,
    username VARCHAR(100),
    success SMALLINT,
    service VARCHAR(255),
    createdate TIMESTAMP NULL,
    ipaddress VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_passwordhistory (
    passwordhistoryid BIGINT NOT NULL PRIMARY KEY,
    username VARCHAR(100),
    password VARCHAR(255),
    createdate TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS t_impersonification (
    userid VARCHAR(100) NOT NULL,
    actorid VARCHAR(100) NOT NULL,
    actortype CHAR(1) NOT NULL,
    PRIMARY KEY (userid, actorid, actortype)
);

CREATE TABLE IF NOT EXISTS t_impersonificationlog (
    logid BIGINT NOT NULL PRIMARY KEY,
    loggeduser VARCHAR(100),
    realuser VARCHAR(100),
    success SMALLINT,
    createdate TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS t_authcode (
    authcode VARCHAR(100) NOT NULL PRIMARY KEY,
    userid VARCHAR(100),
    expiration TIMESTAMP NULL
);
