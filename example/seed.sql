-- Seed data of the example: what the host's database holds for a small company.
-- The host app's own table: sales orders (its mapping is orm/app-entities.txt).
CREATE TABLE t_demo_order (fid BIGINT, fbillno VARCHAR(50), forgid BIGINT, fcustomer VARCHAR(100), famount VARCHAR(20));
INSERT INTO t_demo_order VALUES (1, 'SO-1', 100, 'Acme', '900'), (2, 'SO-2', 110, 'Bolt', '120'),
  (3, 'SO-3', 200, 'Core', '450');

-- Users: 7 Ann (sales), 8 Bob (audit).
INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (7, 'ann', 'Ann', '1'), (8, 'bob', 'Bob', '1');

-- Orgs in view 15: HQ (100) above Sales (110); Audit (200) on its own.
INSERT INTO t_org_viewschema (fid, fnumber) VALUES (15, '15');
INSERT INTO t_org_org (fid, fnumber, fenable) VALUES (100, 'HQ', '1'), (110, 'SALES', '1'), (200, 'AUDIT', '1');
INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (100, 15, 0), (110, 15, 100), (200, 15, 0);
INSERT INTO t_perm_ctrltype (fnumber, fbizobjectid, fseq, fname) VALUES ('DIM_ORG', 'bos_org', 1, 'Org');

-- The app "crm" in the cloud "biz" owns demo_order, checked by org, with the items "view" (the platform's
-- query item 47150e89000000ac) and "edit".
INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('biz', 'biz');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('crm', 'crm', 'biz', '2');
INSERT INTO t_meta_mainentityinfo (fid, fbizappid, fmainorgfieldkey) VALUES ('demo_order', 'crm', 'org');
INSERT INTO t_meta_formdesign (fid, fnumber) VALUES ('f1', 'demo_order');
INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('d1', 'demo_order');
INSERT INTO t_meta_entity (fnumber, fkey, ftype, fdata) VALUES
  ('demo_order', 'CtrlType', 1, '{"dimension":"DIM_ORG","dataDimensionField":"org","controlFunction":true}');
INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('47150e89000000ac', 'view'), ('edit', 'edit');
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('fp1', 'demo_order', '47150e89000000ac'),
  ('fp2', 'demo_order', 'edit');

-- Common role "seller": view and edit orders, but not read their amount. Ann holds it on HQ and below.
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('seller', 'seller', 'Seller', '1');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES
  ('rp1', 'seller', 'crm', 'demo_order', '47150e89000000ac'), ('rp2', 'seller', 'crm', 'demo_order', 'edit');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES
  ('ur1', 7, 'seller', 100, 'bos_org', '1');
INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES ('noamount', 'noamount');
INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES
  ('fd1', 'noamount', 'demo_order', 'amount', '10', 'crm');
INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) VALUES ('rf1', 'seller', 'noamount', '1');

-- Bob views orders of Audit by a direct grant.
INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid)
  VALUES ('ud1', 8, 'bos_org', 200, '0', 'crm', 'demo_order', '47150e89000000ac');

-- Business role "auditors" (500) brings the common role "seller" on Audit; Bob is bound to it.
INSERT INTO t_perm_bizrole (fid, fnumber, fenable) VALUES (500, 'auditors', '1');
INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1, 500, 'seller');
INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fdimtype) VALUES (1, 500, 200, 'bos_org');
INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (8, 500);

-- Data rule "mine": orders of the orgs on which the user holds "view".
INSERT INTO t_perm_datarule (fid, fnumber, fbizappid, fentitynum, fenable, frule) VALUES (1, 'mine', 'crm', 'demo_order',
  '1', '{"filterRow":[{"fieldName":"org.name","compareType":"perm_myhasright_bos_org"}]}');
