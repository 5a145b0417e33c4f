-- Stand-in for the platform (not part of the permission module): tables of the platform that the permission
-- module reads (metadata, system parameters, organisations, users). Plain form: no keys, no indexes.
-- Conventions: flags hold '0'/'1', a blank text is ' '.
-- ===== Metadata tables (t_meta_*) =====
CREATE TABLE t_meta_appruntime (
  fid VARCHAR(36) DEFAULT ' ',
  falluserapp CHAR(1) DEFAULT '0',
  fappid VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_meta_bizapp (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' ',
  fmasterid VARCHAR(36),
  fbizcloudid VARCHAR(36) DEFAULT ' ',
  falluserapp CHAR(1) DEFAULT '0',
  fdeploystatus CHAR(1) DEFAULT '0',
  fseq INT DEFAULT 0,
  ftype CHAR(1) DEFAULT '0',
  finheritpath VARCHAR(500) DEFAULT ' ',
  fcreatedate TIMESTAMP
);
CREATE TABLE t_meta_bizapp_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_meta_bizcloud (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' ',
  fseq INT DEFAULT 0
);
CREATE TABLE t_meta_bizcloud_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_meta_bizunitrelform (
  fbizappid VARCHAR(36) DEFAULT ' ',
  fformid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_meta_entity (
  fnumber VARCHAR(100) DEFAULT ' ',
  fdata VARCHAR,
  fkey VARCHAR(50) DEFAULT ' ',
  ftype INT DEFAULT 0
);
CREATE TABLE t_meta_entityblacklist (
  fappnum VARCHAR(100) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fproduct INT DEFAULT 0
);
CREATE TABLE t_meta_entitydesign (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' ',
  fmasterid VARCHAR(36),
  fbizappid VARCHAR(36) DEFAULT ' ',
  fmodeltype VARCHAR(50) DEFAULT ' ',
  fistemplate CHAR(1) DEFAULT '0',
  ftype CHAR(1) DEFAULT '0',
  fparentid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_meta_entitydesign_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_meta_formdesign (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' ',
  fentityid VARCHAR(36) DEFAULT ' ',
  ftype CHAR(1) DEFAULT '0',
  fmodeltype VARCHAR(50) DEFAULT ' ',
  fistemplate CHAR(1) DEFAULT '0',
  fmasterid VARCHAR(36),
  finheritpath VARCHAR(500) DEFAULT ' ',
  fcreatedate TIMESTAMP,
  fenabled CHAR(1) DEFAULT '0',
  fbizappid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_meta_formdesign_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_meta_mainentityinfo (
  fid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  fdentityid VARCHAR(36) DEFAULT ' ',
  fmainorgfieldkey VARCHAR(100) DEFAULT ' ',
  fmodeltype VARCHAR(50) DEFAULT ' ',
  fistemplate CHAR(1) DEFAULT '0'
);
CREATE TABLE t_meta_mainentityinfo_l (
  fid VARCHAR(100) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_meta_menuruntime (
  fid VARCHAR(36) DEFAULT ' ',
  fformid VARCHAR(100) DEFAULT ' ',
  fappid VARCHAR(100) DEFAULT ' '
);
-- ===== System parameter tables (t_bas_*) =====
CREATE TABLE t_bas_sysparaconsole (
  fid BIGINT DEFAULT 0,
  fformid VARCHAR(100) DEFAULT ' ',
  fappid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_bas_sysparameter (
  fparamid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0,
  fdata VARCHAR
);
-- ===== Organisation tables (t_org_*) =====
CREATE TABLE t_org_org (
  fid BIGINT DEFAULT 0,
  fenable CHAR(1) DEFAULT '0',
  fnumber VARCHAR(255) DEFAULT ' ',
  fpatternid BIGINT DEFAULT 0
);
CREATE TABLE t_org_structure (
  forgid BIGINT DEFAULT 0,
  fviewid BIGINT DEFAULT 0,
  fparentid BIGINT DEFAULT 0,
  flongnumber VARCHAR(255) DEFAULT ' '
);
-- ===== User / user-group tables (t_sec_*) =====
CREATE TABLE t_sec_user (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  ftruename VARCHAR(255) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fpassword VARCHAR(255) DEFAULT ' ',
  fusername VARCHAR(255) DEFAULT ' ',
  fphone VARCHAR(255) DEFAULT ' ',
  femail VARCHAR(255) DEFAULT ' ',
  fgender VARCHAR(255) DEFAULT ' ',
  fpicturefield VARCHAR(255) DEFAULT ' ',
  fusertype VARCHAR(255) DEFAULT ' ',
  fislocked CHAR(1) DEFAULT '0',
  fisforbidden CHAR(1) DEFAULT '0',
  fuserdisablerid BIGINT DEFAULT 0,
  fuserdisabletime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0
);
CREATE TABLE t_sec_user_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  ftruename VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usergroup (
  fid BIGINT DEFAULT 0,
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usergroup_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usergroupstaff (
  fuserid BIGINT DEFAULT 0,
  fusergroupid BIGINT DEFAULT 0
);
CREATE TABLE t_sec_userposition (
  fid BIGINT DEFAULT 0,
  fentryid BIGINT DEFAULT 0,
  fdptid BIGINT DEFAULT 0,
  fposition VARCHAR(255) DEFAULT ' ',
  fispartjob CHAR(1) DEFAULT '0',
  fisincharge CHAR(1) DEFAULT '0'
);
CREATE TABLE t_sec_userposition_l (
  fentryid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  fposition VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usertypes (
  fid BIGINT DEFAULT 0,
  fbasedataid BIGINT DEFAULT 0
);
-- ===== Tables of the entities read or written through the ORM =====
CREATE TABLE t_meta_appruntime_l (
  fid VARCHAR(255) DEFAULT ' ',
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_biz (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_biz_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_org_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_pattern (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' ',
  fpatterntype VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_pattern_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_viewschema (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_org_viewschema_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_sec_usertype (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fispreset CHAR(1) DEFAULT '0'
);
CREATE TABLE t_sec_usertype_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
