-- The categories and manufacturers that example/products.xml names, for the example
INSERT INTO category (id, parent_id) VALUES (1, NULL), (2, 1), (3, 2), (4, NULL) ON CONFLICT DO NOTHING;
INSERT INTO category_name (category_id, language_id, name) VALUES
    (1, 1, 'Kitchen'), (2, 1, 'Cookware'), (3, 1, 'Pans'), (4, 1, 'Garden')
ON CONFLICT DO NOTHING;
INSERT INTO manufacturer (id, name) VALUES (1, 'Ironworks'), (2, 'Greenfield') ON CONFLICT DO NOTHING;
