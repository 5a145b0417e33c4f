-- Tables of the permission module (t_perm_*). Plain form: no keys, no indexes.
-- Conventions: flags hold '0'/'1', a blank text is ' '.
CREATE TABLE t_perm_admindomainrange (
  fappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fentryid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_admingroup (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  fadminschemeid BIGINT DEFAULT 0,
  flevel INT DEFAULT 0,
  fparentid BIGINT DEFAULT 0,
  fisdomain CHAR(1) DEFAULT '0',
  fdomainid BIGINT DEFAULT 0,
  flongnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admingroupfunperm (
  fid BIGINT DEFAULT 0,
  fusergroupid BIGINT DEFAULT 0,
  fappid VARCHAR(36) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_admingrouprole (
  fid BIGINT DEFAULT 0,
  fadmingroupid BIGINT DEFAULT 0,
  froleid VARCHAR(36) DEFAULT ' ',
  fismodifiable CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_adminschemedetail (
  fentryid BIGINT DEFAULT 0,
  fdetailid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_alluserappent (
  fappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_bizobjapp (
  fbizappid VARCHAR(36) DEFAULT ' ',
  fbizobjid VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_bizrole (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fstatus VARCHAR(255) DEFAULT ' ',
  fusertype VARCHAR(255) DEFAULT ' ',
  fdescription VARCHAR(255) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_bizrolecomrole (
  fentryid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  froleid VARCHAR(36) DEFAULT ' ',
  fisenable CHAR(1) DEFAULT '1'
);
CREATE TABLE t_perm_bizroledisperm (
  fentryid BIGINT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_bizroleorg (
  fentryid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_bizroleperm (
  fentryid BIGINT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_ctrltype (
  fnumber VARCHAR(100) DEFAULT ' ',
  fbizobjectid VARCHAR(100) DEFAULT ' ',
  fseq INT DEFAULT 0,
  fsystreefilter CHAR(1) DEFAULT '0',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_custpermserv (
  fid BIGINT DEFAULT 0,
  fservfactory VARCHAR(255) DEFAULT ' ',
  fservname VARCHAR(255) DEFAULT ' ',
  fisskip CHAR(1) DEFAULT '0',
  fisand CHAR(1) DEFAULT '0',
  fappid VARCHAR(36) DEFAULT ' ',
  fservappnum VARCHAR(100) DEFAULT ' ',
  fmethodname VARCHAR(100) DEFAULT ' ',
  fscenarioid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_datarule (
  fid BIGINT DEFAULT 0,
  fmasterid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  frule VARCHAR,
  fisdetail CHAR(1) DEFAULT '0',
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fstatus CHAR(1) DEFAULT '0',
  fenable CHAR(1) DEFAULT '0',
  fdescription VARCHAR(255) DEFAULT ' ',
  frule_tag VARCHAR,
  fname VARCHAR(255) DEFAULT ' ',
  fapplyscope VARCHAR(50) DEFAULT ' ',
  fcloudid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_datarule_entry (
  fentryid BIGINT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fopkey VARCHAR(100) DEFAULT ' ',
  foptype VARCHAR(50) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_datarule_l (
  fpkid VARCHAR(36) DEFAULT ' ',
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' ',
  fdescription VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_datarule_prop (
  fid BIGINT DEFAULT 0,
  fentryid BIGINT DEFAULT 0,
  fpropkey VARCHAR(100) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0,
  fpropentnum VARCHAR(100) DEFAULT ' ',
  fseq INT DEFAULT 0
);
CREATE TABLE t_perm_datarules (
  fid BIGINT DEFAULT 0,
  fmasterid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  fstatus CHAR(1) DEFAULT '0',
  fenable CHAR(1) DEFAULT '0',
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fname VARCHAR(255) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_datarules_entry (
  fentryid BIGINT DEFAULT 0,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fbizappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_datarules_l (
  fpkid VARCHAR(36) DEFAULT ' ',
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_disfunperm (
  fid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0,
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fentryid VARCHAR(36) DEFAULT ' ',
  ffrom BIGINT DEFAULT 0,
  fbizappid VARCHAR(36) DEFAULT ' ',
  fsource VARCHAR(20) DEFAULT ' ',
  fbizroleid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_ent (
  fid BIGINT DEFAULT 0,
  fentid VARCHAR(36) DEFAULT ' ',
  fentnum VARCHAR(100) DEFAULT ' ',
  fmorg VARCHAR(100) DEFAULT ' ',
  fmorgfuncnum VARCHAR(50) DEFAULT ' ',
  fmorgviewschemenum VARCHAR(50) DEFAULT ' ',
  ftemplate CHAR(1) DEFAULT '0',
  fmodeltype VARCHAR(50) DEFAULT ' ',
  fcontrolfunction CHAR(1) DEFAULT '0',
  fforbiddataperm CHAR(1) DEFAULT '0',
  fctrltypenum VARCHAR(100) DEFAULT ' ',
  fctrltypebizobj VARCHAR(100) DEFAULT ' ',
  femptyobject CHAR(1) DEFAULT '0',
  fanonymous CHAR(1) DEFAULT '0',
  fmf VARCHAR(100) DEFAULT ' ',
  fmforgfuncnum VARCHAR(50) DEFAULT ' ',
  fmfviewschemenum VARCHAR(50) DEFAULT ' ',
  fsf VARCHAR(100) DEFAULT ' ',
  fsforgfuncnum VARCHAR(50) DEFAULT ' ',
  fsfviewschemenum VARCHAR(50) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_ent_upfail (
  fid BIGINT DEFAULT 0,
  fentnum VARCHAR(100) DEFAULT ' ',
  ffailmsg VARCHAR(400) DEFAULT ' ',
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_entitymap (
  fid BIGINT DEFAULT 0,
  ftarentity VARCHAR(100) DEFAULT ' ',
  ftarapp VARCHAR(36) DEFAULT ' ',
  fsrcentity VARCHAR(100) DEFAULT ' ',
  fsrcapp VARCHAR(36) DEFAULT ' ',
  fdescription VARCHAR(255) DEFAULT ' ',
  fcreatetime TIMESTAMP
);
CREATE TABLE t_perm_exceptuser (
  foperationruleobjid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_fieldperm (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_fieldpermdetail (
  fentryid VARCHAR(36) DEFAULT ' ',
  fid VARCHAR(36) DEFAULT ' ',
  fseq INT DEFAULT 0,
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  ffieldname VARCHAR(100) DEFAULT ' ',
  fcontrolmode VARCHAR(20) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_fieldscheme (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(100) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' ',
  ffieldfrom CHAR(1) DEFAULT '0',
  fsensitive CHAR(1) DEFAULT '0',
  fcontrolfieldtype VARCHAR(100) DEFAULT ' ',
  fcontrolmode VARCHAR(20) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fdesc VARCHAR(255) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_fieldscheme_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_fieldschemed (
  fid BIGINT DEFAULT 0,
  ffieldname VARCHAR(100) DEFAULT ' ',
  fcontrolmode VARCHAR(20) DEFAULT ' '
);
CREATE TABLE t_perm_functionperm (
  fid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fdentitytypeid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_functionpermquery (
  fid BIGINT DEFAULT 0,
  fappid VARCHAR(36) DEFAULT ' ',
  fappnumber VARCHAR(100) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP,
  fsource CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_operationrule (
  fid VARCHAR(36) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  foperationtype VARCHAR(50) DEFAULT ' ',
  foperationkey VARCHAR(100) DEFAULT ' ',
  frule VARCHAR,
  fispublic CHAR(1) DEFAULT '0',
  fispreset CHAR(1) DEFAULT '0',
  fenabled CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_operationrule_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_operationruleobj (
  fid VARCHAR(36) DEFAULT ' ',
  foperationruleid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  fobjenabled CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_oprexrole (
  foperationruleobjid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_oprexusrgrp (
  foperationruleobjid VARCHAR(36) DEFAULT ' ',
  fusergroupid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_permitem (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_permitem_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_resetinitpwd (
  fid BIGINT DEFAULT 0,
  freset CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_role (
  fid VARCHAR(36) DEFAULT ' ',
  fnumber VARCHAR(100) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fissystem CHAR(1) DEFAULT '0',
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fstatus VARCHAR(255) DEFAULT ' ',
  froletype VARCHAR(255) DEFAULT ' ',
  fbizdomainid VARCHAR(255) DEFAULT ' ',
  fgroupid VARCHAR(255) DEFAULT ' ',
  fremark VARCHAR(255) DEFAULT ' ',
  fdimtypeid VARCHAR(255) DEFAULT ' ',
  fcreateadmingrp VARCHAR(255) DEFAULT ' ',
  fusescope VARCHAR(255) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP
);
CREATE TABLE t_perm_role_l (
  fid VARCHAR(36) DEFAULT ' ',
  flocaleid VARCHAR(20) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_roledatarule (
  fid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' ',
  fappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP
);
CREATE TABLE t_perm_roledatarule_prop (
  fid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' ',
  fappid VARCHAR(36) DEFAULT ' ',
  fentitynum VARCHAR(100) DEFAULT ' ',
  fpropkey VARCHAR(100) DEFAULT ' ',
  fpropentnum VARCHAR(100) DEFAULT ' ',
  fdataruleid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP
);
CREATE TABLE t_perm_roledatarules (
  fid VARCHAR(36) DEFAULT ' ',
  fdatarulesid BIGINT DEFAULT 0,
  froleid VARCHAR(36) DEFAULT ' ',
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_rolefieldperm (
  fid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' ',
  ffieldpermid VARCHAR(36) DEFAULT ' ',
  finheritmode VARCHAR(20) DEFAULT ' '
);
CREATE TABLE t_perm_rolefieldscheme (
  froleid VARCHAR(36) DEFAULT ' ',
  ffieldpermschemeid BIGINT DEFAULT 0,
  fappid VARCHAR(36) DEFAULT ' ',
  fentnum VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_roleperm (
  fid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' ',
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_rolepermdetial (
  fid VARCHAR(36) DEFAULT ' ',
  fentryid VARCHAR(36) DEFAULT ' ',
  fseq INT DEFAULT 0,
  fcontrolmode VARCHAR(20) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  finheritmode VARCHAR(20) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  froleid VARCHAR(36) DEFAULT ' '
);
CREATE TABLE t_perm_superuser (
  fuserid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_userbizrole (
  fuserid BIGINT DEFAULT 0,
  fbizroleid BIGINT DEFAULT 0,
  fstarttime TIMESTAMP,
  fendtime TIMESTAMP,
  ffromtypedesc VARCHAR(255) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_userdataperm (
  fdatapermid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' '
);
CREATE TABLE t_perm_userdatarule (
  fuserid BIGINT DEFAULT 0,
  fdataruleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_userdatarule_prop (
  fuserid BIGINT DEFAULT 0,
  fdataruleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_userdefbizrole (
  fuserid BIGINT DEFAULT 0,
  fbizroleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_userfieldperm (
  fuserid BIGINT DEFAULT 0,
  ffieldpermid VARCHAR(36) DEFAULT ' ',
  fdimtype VARCHAR(100) DEFAULT ' ',
  forgid BIGINT DEFAULT 0,
  fisincludesuborg CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_userfieldscheme (
  fuserid BIGINT DEFAULT 0,
  ffieldpermschemeid BIGINT DEFAULT 0,
  fappid VARCHAR(36) DEFAULT ' ',
  fentnum VARCHAR(100) DEFAULT ' ',
  fdimtype VARCHAR(100) DEFAULT ' ',
  fdimid BIGINT DEFAULT 0,
  fincludesub CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_userperm (
  fid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_userpermdetail (
  fid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ',
  fdimid BIGINT DEFAULT 0,
  fisincludesub CHAR(1) DEFAULT '0',
  fentryid VARCHAR(36) DEFAULT ' ',
  fseq INT DEFAULT 0,
  fcontrolmode VARCHAR(20) DEFAULT ' ',
  fpermitemid VARCHAR(36) DEFAULT ' ',
  fentitytypeid VARCHAR(100) DEFAULT ' ',
  fbizappid VARCHAR(36) DEFAULT ' ',
  fsource VARCHAR(20) DEFAULT ' ',
  fbizroleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_userrole (
  fid VARCHAR(36) DEFAULT ' ',
  fuserid BIGINT DEFAULT 0,
  froleid VARCHAR(36) DEFAULT ' ',
  forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(100) DEFAULT ' ',
  fisincludesuborg CHAR(1) DEFAULT '0',
  fstarttime TIMESTAMP,
  fendtime TIMESTAMP,
  fsource VARCHAR(255) DEFAULT ' ',
  ffromtypedesc VARCHAR(255) DEFAULT ' ',
  fbizroleid BIGINT DEFAULT 0,
  fcreatorid BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT DEFAULT 0,
  fmodifytime TIMESTAMP
);
CREATE TABLE t_perm_usrgrpbizrole (
  fusrgrpid BIGINT DEFAULT 0,
  fbizroleid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_usrgrprole (
  fusrgrpid BIGINT DEFAULT 0,
  froleid VARCHAR(36) DEFAULT ' ',
  fdimtype VARCHAR(100) DEFAULT ' ',
  fdimid BIGINT DEFAULT 0,
  fincludesub CHAR(1) DEFAULT '0',
  fstarttime TIMESTAMP,
  fendtime TIMESTAMP
);
-- ===== Tables of the entities read or written through the ORM =====
-- admin-group membership of users (entity perm_useradmingroup)
CREATE TABLE t_perm_useradmingroup (
  fuserid BIGINT DEFAULT 0,
  fusergroupid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_admindomain (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admindomain_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_admingroup_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_adminscheme (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_adminschemeentry (
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fentryid BIGINT DEFAULT 0,
  fadmintype VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_adminscheme_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_bizrole_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_busirolegroup (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_busirolegroup_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_director (
  fid BIGINT DEFAULT 0,
  foperationruleobjid VARCHAR(255) DEFAULT ' ',
  fdirectorid BIGINT DEFAULT 0,
  forgid BIGINT DEFAULT 0
);
CREATE TABLE t_perm_drctrl_blacklist (
  fid BIGINT DEFAULT 0,
  fformnum VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_drctrl_whitelist (
  fid BIGINT DEFAULT 0,
  fformnum VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_oldadminenable (
  fid BIGINT DEFAULT 0,
  fenable_admin CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_olddataruleenable (
  fid BIGINT DEFAULT 0,
  fenable_olddatarule CHAR(1) DEFAULT '0',
  fenable_roledr_newmodel CHAR(1) DEFAULT '0'
);
CREATE TABLE t_perm_rolegroup (
  fid VARCHAR(255) DEFAULT ' ',
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_rolegroup_l (
  fid VARCHAR(255) DEFAULT ' ',
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_report (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_rule (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0',
  fgroupid BIGINT DEFAULT 0,
  fmainitemid VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_ruleentry (
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fentryid BIGINT DEFAULT 0,
  fmutexitemid VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_rulegroup (
  fid BIGINT DEFAULT 0,
  fnumber VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_rulegroup_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_perm_sod_rule_l (
  fid BIGINT DEFAULT 0,
  flocaleid VARCHAR(255) DEFAULT ' ',
  fname VARCHAR(255) DEFAULT ' '
);
