-- Stand-in for the wiki host's content, loaded into an empty database: users, groups, spaces, pages and the
-- permission sets that restrict some of the pages.
INSERT INTO user_mapping (user_key, username, lower_username) VALUES
    ('key-admin', 'admin', 'admin'), ('key-user', 'user', 'user'), ('key-alice', 'Alice', 'alice');
INSERT INTO GROUPS (GROUPNAME) VALUES ('wiki-users'), ('wiki-administrators');
INSERT INTO SPACES (SPACEID, SPACEKEY, SPACENAME) VALUES (1, 'DOC', 'Documentation'), (2, 'TEAM', 'Team');
INSERT INTO CONTENT (CONTENTID, TITLE, SPACEID) VALUES
    (101, 'Roadmap', 1), (102, 'Salaries', 1), (201, 'Team notes', 2), (202, 'Open page', 2);
INSERT INTO CONTENT_PERM_SET (ID, CONT_PERM_TYPE, CONTENT_ID, CREATIONDATE, LASTMODDATE) VALUES
    (1001, 'View', 101, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
    (1002, 'Edit', 101, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
    (1003, 'View', 102, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
    (2001, 'View', 201, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
INSERT INTO CONTENT_PERM (ID, CP_TYPE, USERNAME, GROUPNAME, CPS_ID, CREATOR, CREATIONDATE, LASTMODIFIER, LASTMODDATE) VALUES
    (5001, 'View', 'key-admin', NULL, 1001, 'key-admin', CURRENT_TIMESTAMP, 'key-admin', CURRENT_TIMESTAMP);
