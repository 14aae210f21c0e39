-- The store's database as the managers read it. Loading it again does no harm.
CREATE TABLE IF NOT EXISTS language (
    id integer PRIMARY KEY,
    code varchar(8),
    is_default boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS category (
    id integer PRIMARY KEY,
    parent_id integer REFERENCES category (id)
);

CREATE TABLE IF NOT EXISTS category_name (
    category_id integer REFERENCES category (id) ON DELETE CASCADE,
    language_id integer REFERENCES language (id) ON DELETE CASCADE,
    name varchar(128),
    PRIMARY KEY (category_id, language_id)
);

CREATE TABLE IF NOT EXISTS manufacturer (
    id integer PRIMARY KEY,
    name varchar(128)
);

CREATE TABLE IF NOT EXISTS configuration (
    config_key varchar(64) PRIMARY KEY,
    config_value varchar(256)
);

INSERT INTO language (id, code, is_default) VALUES (1, 'en', true) ON CONFLICT DO NOTHING;

INSERT INTO configuration (config_key, config_value) VALUES
    ('SOLR_URL', 'http://localhost:8983/solr/store'),
    ('USE_SOLR_SEARCH', 'true'),
    ('SOLR_DELETE_ON_COMMIT', 'true')
ON CONFLICT DO NOTHING;
