-- The ERP tables that the invoice reader uses, and their configuration rows. Reruns safely.
CREATE TABLE IF NOT EXISTS doc_type_proc (doc_type VARCHAR(20) DEFAULT '' NOT NULL,
	ent_type VARCHAR(5) DEFAULT '' NOT NULL, ent_code VARCHAR(20) DEFAULT '' NOT NULL,
	file_type VARCHAR(10) NOT NULL, ent_name VARCHAR(100), proc_mtd VARCHAR(60), ai_proc_templ VARCHAR(60),
	ai_proc_variables VARCHAR(4000), PRIMARY KEY (doc_type, ent_type, ent_code, file_type));
CREATE TABLE IF NOT EXISTS api_config (api_name VARCHAR(60) PRIMARY KEY, api_key VARCHAR(200),
	api_scope VARCHAR(100));
CREATE TABLE IF NOT EXISTS api_call_log (login_code VARCHAR(20), resp_data VARCHAR, status VARCHAR(10),
	ref_ser VARCHAR(10), ref_id VARCHAR(20), req_params VARCHAR, api_name VARCHAR(60), api_url VARCHAR(500),
	api_scope VARCHAR(100), call_type VARCHAR(5), error_code VARCHAR(20), remarks VARCHAR(500),
	call_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS item (item_code VARCHAR(20) PRIMARY KEY, descr VARCHAR(100));

-- One TXT row per proc_mtd shape, told apart by doc type; doc type '' is the default.
MERGE INTO doc_type_proc (doc_type, ent_type, ent_code, file_type, ent_name, proc_mtd, ai_proc_templ,
	ai_proc_variables) KEY (doc_type, ent_type, ent_code, file_type) VALUES
	('', '', '', 'TXT', NULL, 'OCR-AI-IL-UC', 'INVOICE_LAYOUT',
		'{"Details":[{"name":"invoice_no","defaultValue":""},{"name":"currency","defaultValue":"INR"}]}'),
	('OCR', '', '', 'TXT', NULL, 'OCR', NULL, NULL),
	('VIL', '', '', 'TXT', NULL, 'OCR-AI-VIL', 'INVOICE_LAYOUT', NULL),
	('AIL', '', '', 'TXT', NULL, 'OCR-AI-AIL', 'INVOICE_LAYOUT', NULL),
	('ADW', '', '', 'TXT', NULL, 'OCR-AI-ADW-IL-UC', 'INVOICE_LAYOUT', NULL),
	('ADR', '', '', 'TXT', NULL, 'OCR-AI-ADR-IL', 'INVOICE_LAYOUT', NULL),
	('', 'S', 'S001', 'TXT', 'Bolt Traders', 'OCR-AI-IL-UC', 'BOLT_TRADERS_LAYOUT',
		'{"Details":[{"name":"invoice_no","defaultValue":""},{"name":"currency","defaultValue":"INR"}]}'),
	('', 'S', 'S002', 'TXT', 'Wire House', 'OCR-AI', 'WIRE_HOUSE_LAYOUT',
		'{"Details":[{"name":"invoice_no","defaultValue":""}]}');

MERGE INTO api_config (api_name, api_key, api_scope) KEY (api_name) VALUES
	('OCR-AI-VIL', 'openai-key-vil', 'item'),
	('OCR-AI-AIL', 'openai-key-ail', 'item'),
	('PineCone', 'pinecone-key', 'item'),
	('WitAI', 'wit-server-token', 'item');

MERGE INTO item (item_code, descr) KEY (item_code) VALUES
	('BOLT-M8', 'Steel bolt M8'),
	('NUT-M8', 'Steel nut M8'),
	('WIRE-CU2', 'Copper wire 2mm'),
	('TAPE-PVC', 'PVC insulation tape');
