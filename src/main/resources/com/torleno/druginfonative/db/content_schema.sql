-- Schema of the drug content database (iMDX.sqlite), as DrugsDaoImpl, BaseDaoImpl,
-- CustomerAccessDaoImpl and DrugInfoCustomerProvider read it. Each statement ends with a semicolon (none in comments).
CREATE TABLE drug_idx (drug_id INTEGER PRIMARY KEY, title TEXT NOT NULL);
CREATE TABLE drug_generic_name (drug_id INTEGER NOT NULL REFERENCES drug_idx(drug_id), title TEXT);
CREATE TABLE drug_class_idx (class_id INTEGER PRIMARY KEY, title TEXT NOT NULL);
CREATE TABLE drug_class_int (class_id INTEGER NOT NULL REFERENCES drug_class_idx(class_id), drug_id INTEGER NOT NULL REFERENCES drug_idx(drug_id));
CREATE TABLE drug_section (section_id INTEGER PRIMARY KEY, title TEXT NOT NULL);
CREATE TABLE drug_sub_section (sub_section_id INTEGER PRIMARY KEY, section_id INTEGER NOT NULL REFERENCES drug_section(section_id), title TEXT NOT NULL);
-- every drug needs a Dosing section: DrugDetailActivity opens the boxed warning, else the dosing group
CREATE TABLE drug_mono (drug_id INTEGER NOT NULL REFERENCES drug_idx(drug_id), sub_section_id INTEGER NOT NULL REFERENCES drug_sub_section(sub_section_id), monograph TEXT);
-- change is 'added' or 'deleted'
CREATE TABLE drug_whats_new (title TEXT NOT NULL, change TEXT NOT NULL);
CREATE VIEW v_drug_whats_new_added AS SELECT title FROM drug_whats_new WHERE change = 'added' ORDER BY title;
CREATE VIEW v_drug_whats_new_deleted AS SELECT title FROM drug_whats_new WHERE change = 'deleted' ORDER BY title;
-- name 'version' and 'expiration' (yyyy-MM-dd)
CREATE TABLE drug_about (name TEXT PRIMARY KEY, value TEXT);
-- institution passwords; expiration is yyyy-MM-dd
CREATE TABLE customer_password (password TEXT PRIMARY KEY, expiration TEXT NOT NULL);
