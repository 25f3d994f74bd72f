-- Example seed for the stand-in host: orgs in one control view, two business clouds, three
-- categories, a small tree of assistant data, measure units, a material that uses a unit and a
-- color, and user 1's permission items on assistant data in org 100.
INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES
    (100, 'G', 'Group', TRUE), (101, 'E', 'East', TRUE), (102, 'W', 'West', TRUE), (103, 'F', 'Frozen', TRUE),
    (104, 'D', 'Disabled', FALSE), (105, 'ES', 'East shop', TRUE), (106, 'O', 'Outside', TRUE);
INSERT INTO t_org_view (fid, fnumber, fname) VALUES (1, 'BD', 'Basic data view'), (2, 'SALE', 'Sales view');
INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, fisfreeze) VALUES
    (1, 1, 100, NULL, FALSE), (2, 1, 101, 100, FALSE), (3, 1, 102, 100, FALSE), (4, 1, 103, 100, TRUE),
    (5, 1, 104, 100, FALSE), (6, 1, 105, 101, FALSE), (7, 2, 101, NULL, FALSE), (8, 2, 105, 101, FALSE);
INSERT INTO t_bizcloud (fid, fnumber, fname) VALUES ('C1', 'BASE', 'Base cloud'), ('C2', 'SCM', 'Supply cloud');
INSERT INTO t_bas_assistantdatagroup
    (fid, fnumber, fname, fcreateorgid, fctrlviewid, fctrlstrategy, fisgroupcontrol, fbizcloudid, fenable) VALUES
    (10, 'COLOR', 'Color', 100, 1, '5', FALSE, 'C1', TRUE),
    (11, 'SIZE', 'Size', 101, 1, '7', FALSE, 'C1', TRUE),
    (12, 'SHAPE', 'Shape', 100, 1, '6', FALSE, 'C1', TRUE);
INSERT INTO t_bas_assistantdataentry
    (fid, fnumber, fname, fgroupid, fparentid, fcreateorgid, fenable, fisleaf, fctrlstrategy) VALUES
    (1000, 'RED', 'Red', 10, NULL, 100, TRUE, FALSE, '5'),
    (1001, 'DARKRED', 'Dark red', 10, 1000, 100, TRUE, TRUE, '5'),
    (1002, 'BLUE', 'Blue', 10, NULL, 100, TRUE, TRUE, '5'),
    (1003, 'GREEN', 'Green', 10, NULL, 100, FALSE, FALSE, '5'),
    (1004, 'LIGHTGREEN', 'Light green', 10, 1003, 100, FALSE, TRUE, '5'),
    (1100, 'S', 'Small', 11, NULL, 101, TRUE, TRUE, '7');
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'Piece', 0), (2, 'KG', 'Kilogram', 4), (3, 'M', 'Metre', 2);
INSERT INTO t_ext_material (fid, fnumber, fname, fbaseunitid, fcolorid) VALUES (1, 'CHAIR', 'Chair', 2, 1002);
INSERT INTO t_perm_grant (fid, fuserid, forgid, fentity, fpermitemid) VALUES
    (1, 1, 100, 'bos_assistantdata_detail', '4715e1f1000000ac'),
    (2, 1, 100, 'bos_assistantdata_detail', '47160c2b000000ac'),
    (3, 1, 100, 'bos_assistantdata_detail', '4730fc5d000000ac');
