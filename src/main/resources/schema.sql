-- Tables of the SMS API back end (MariaDB). Loaded by stubs/services.sh; safe to load again.

-- ---- base ----
CREATE TABLE IF NOT EXISTS sms_sp_info (
  id int PRIMARY KEY,
  sp_name varchar(64),
  content_type varchar(8),
  sp_channelconfig varchar(64),
  groupid varchar(16) DEFAULT '0',
  fee_type varchar(8),
  signature varchar(64),
  is_need_signture varchar(8),
  sp_audit_type varchar(8),
  sp_audit_number varchar(16),
  send_priority varchar(8),
  is_api_billing varchar(8),
  sa_id varchar(16),
  billing_mode varchar(8),
  sub_account_billing_mode varchar(8),
  day_limit_num varchar(16),
  month_limit_num varchar(16),
  lt_price varchar(16),
  yd_price varchar(16),
  dx_price varchar(16),
  unicom_num varchar(32),
  mobile_num varchar(32),
  telecom_num varchar(32),
  inter_price_group varchar(32),
  inter_price_rate varchar(16),
  intercept_timing varchar(8),
  content_length_limit varchar(16),
  deduct_black varchar(8),
  deduct_limit varchar(8),
  alarm_flag varchar(8),
  apialarm_flag varchar(8),
  beginSendTime varchar(16),
  endSendTime varchar(16),
  planSendTime varchar(16),
  sendType varchar(8),
  subacct_black_flag varchar(8),
  check_signture_bank varchar(8),
  signtureBeginTime varchar(16),
  signtureEndTime varchar(16),
  sign_gid varchar(64),
  domainLimit varchar(8),
  sign_limit_rule varchar(8),
  sign_template_limit varchar(8),
  check_null_sign varchar(8),
  distinguish_fullwidth varchar(8),
  sign_content_valid varchar(8),
  client_send_condition varchar(8),
  url_content_intercept varchar(8),
  back_sign_flag varchar(8),
  multi_sign_flag varchar(8),
  template_no_match varchar(8),
  template_word_policy varchar(8),
  system_limit_flag varchar(8),
  is_audit_word varchar(8),
  sensitive_word_type varchar(64),
  arab_send varchar(8),
  disable_with_number varchar(8),
  disable_number_rule varchar(16),
  disableWithNumberTime varchar(32),
  allow_temp_strategy varchar(8),
  phone_safe_strategy varchar(16),
  speedControl varchar(8),
  beauty_phone_flag varchar(8),
  is_audit_black varchar(8),
  vcode_black_flag varchar(8),
  is_batch_black varchar(8),
  grade varchar(64),
  send_province varchar(255),
  unsend_province varchar(255),
  loopsms_strategy varchar(8),
  samemdn_threeday varchar(16),
  samemdn_nday varchar(16),
  limit_days varchar(16),
  verification_code_free_review varchar(8),
  randomCallMdnSuffix varchar(8),
  rc_mode varchar(8),
  iptype varchar(64),
  -- sp_status blank/"0" normal, other values stop the SP; per-number day/month limits; same-content
  -- and loop rules; UID day/month part limits, speed (numbers per second) with its strategy
  -- (audit / intercept) and send count strategy ("1" counts), blank or 0 being no limit; AIM settings
  sp_status varchar(8),
  mdn_day_limit varchar(16),
  mdn_month_limit varchar(16),
  samecontent_audit varchar(16),
  samecontent_reject varchar(16),
  loopsms_minutes varchar(16),
  uid_day_limit varchar(16),
  uid_month_limit varchar(16),
  over_speed_limit varchar(16),
  over_speed_strategy varchar(16),
  send_count_strategy varchar(8),
  aim_app_id varchar(64),
  aim_app_key varchar(64),
  aim_tmpl_id varchar(64),
  aim_sms_type varchar(8)
);

CREATE TABLE IF NOT EXISTS sms_sp_user_info (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id int,
  role_id int,
  username varchar(64),
  web_password varchar(64),
  `password` varchar(64),
  web_pawd varchar(64),
  pawd varchar(64),
  createtime datetime
);

CREATE TABLE IF NOT EXISTS sms_department_user (
  id int AUTO_INCREMENT PRIMARY KEY,
  departmentid int,
  userid int
);

CREATE TABLE IF NOT EXISTS sms_api_reject_log (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  user_id varchar(16),
  mobiles text,
  content text,
  resp varchar(255),
  create_time datetime
);

CREATE TABLE IF NOT EXISTS sms_system_config (
  config_key varchar(64) PRIMARY KEY,
  config_value text
);

CREATE TABLE IF NOT EXISTS sms_send_channel_info (
  id int PRIMARY KEY,
  MOBILE_PREFIX varchar(32),
  UNICOM_PREFIX varchar(32),
  TELECOM_PREFIX varchar(32)
);

CREATE TABLE IF NOT EXISTS ip_type (
  id int PRIMARY KEY,
  param text
);

-- ---- numbers and content ----
-- International country codes (without the leading 00) and prices per price group.
CREATE TABLE IF NOT EXISTS sms_country_code (
  country_code varchar(8) PRIMARY KEY,
  country varchar(64)
);

CREATE TABLE IF NOT EXISTS sms_country_price (
  price_group varchar(32),
  country varchar(64),
  price varchar(16)
);

-- An SP whose international sends are charged to another SP.
CREATE TABLE IF NOT EXISTS sms_inter_sp_cost_config (
  sp_id varchar(16) PRIMARY KEY,
  convert_sp_id varchar(16)
);

-- Black and white numbers; sp_id 0 applies to every SP.
CREATE TABLE IF NOT EXISTS sms_black_mdn (
  mdn varchar(32),
  grade varchar(16),
  sp_id int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sms_white_mdn (
  mdn varchar(32),
  sp_id int DEFAULT 0
);

-- Province of a number segment (first 7 digits).
CREATE TABLE IF NOT EXISTS sms_mdn_segment (
  segment varchar(8) PRIMARY KEY,
  province varchar(32)
);

-- Beautiful numbers and their price.
CREATE TABLE IF NOT EXISTS sms_beautiful_mdn (
  mdn varchar(32) PRIMARY KEY,
  price varchar(16)
);

-- ---- balance, limits and speed ----
-- Balances and day/month counts live in Redis (bl_<spId>, see SpChargeHandler).

-- ---- signs, words, templates ----
-- Sign library: sp_id + sign (sp_id 0: every SP); rows with a gid are the sub-channel entries of
-- that sign group (gid + sign). ext_mode is a number; template parts are separated by "&*&".
CREATE TABLE IF NOT EXISTS sms_sp_sign_extend (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  gid varchar(16),
  sign varchar(64),
  domain varchar(255),
  ext_code varchar(16),
  ext_mode varchar(8),
  phones varchar(255),
  template text
);

-- Channels of an SP and their operator (1 unicom, 2 telecom, 3 mobile), for the channel words.
CREATE TABLE IF NOT EXISTS sms_sp_channel_config (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  channel_id varchar(16),
  opertor_type varchar(8)
);

-- Words of a channel; "a%;%b" needs every part.
CREATE TABLE IF NOT EXISTS sms_channel_word (
  id int AUTO_INCREMENT PRIMARY KEY,
  channel_id varchar(16),
  word varchar(255)
);

-- Number prefixes an SP may not send to.
CREATE TABLE IF NOT EXISTS sms_mdn_segment_intercept (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  mdn_segment varchar(32)
);

-- SPs sent straight to one channel (its prefix: sms_send_channel_info.MOBILE_PREFIX).
CREATE TABLE IF NOT EXISTS sms_sp_direct_channel (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  channel_id varchar(16)
);

-- Audit-free templates (sp_id 0: every SP); parts separated by "%%,%%", "{n}" is up to n chars.
CREATE TABLE IF NOT EXISTS sms_audit_template (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  template text
);

-- Logistics anti-fraud of an SP: a content with a logistics word and a fraud word is stopped
-- (comma lists).
CREATE TABLE IF NOT EXISTS sms_logistics_prevent_fraud (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  logistics_words varchar(255),
  fraud_words varchar(255)
);


-- ---- tasks, queues, black batch, RocketMQ ----
CREATE TABLE IF NOT EXISTS sms_send_task_api (
  id int AUTO_INCREMENT PRIMARY KEY,
  task_id bigint,
  sp_id varchar(16),
  group_id varchar(16),
  fee_type varchar(8),
  user_id varchar(16),
  content text,
  length int,
  num_size int,
  unicom_num int,
  mobile_num int,
  telecom_num int,
  other_num int,
  international_num int,
  status varchar(8),
  extend_access_num varchar(128),
  task_type varchar(8),
  tmid varchar(64),
  create_time datetime
);

CREATE TABLE IF NOT EXISTS sms_api_crontab_task (
  id int AUTO_INCREMENT PRIMARY KEY,
  task_id bigint,
  sp_id varchar(16),
  user_id varchar(16),
  extend_access_num varchar(128),
  sn varchar(64),
  msg_fmt varchar(8),
  content text,
  operator varchar(8),
  mdns mediumtext,
  mdn_num int,
  send_num int,
  length int,
  num_size int,
  send_type varchar(8),
  task_type varchar(8),
  audit_reason varchar(255),
  reserve varchar(32),
  status varchar(8) DEFAULT '0',
  create_time datetime
);

CREATE TABLE IF NOT EXISTS sms_api_audit_task (
  id int AUTO_INCREMENT PRIMARY KEY,
  task_id bigint,
  sp_id varchar(16),
  user_id varchar(16),
  extend_access_num varchar(128),
  sn varchar(64),
  msg_fmt varchar(8),
  content text,
  operator varchar(8),
  mdns mediumtext,
  mdn_num int,
  send_num int,
  length int,
  num_size int,
  send_type varchar(8),
  task_type varchar(8),
  audit_reason varchar(255),
  reserve varchar(32),
  status varchar(8) DEFAULT '0',
  create_time datetime
);

-- weighted channel groups g<id>: channels and their weights, both comma lists in the same order
CREATE TABLE IF NOT EXISTS sms_channel_group (
  id int PRIMARY KEY,
  channels varchar(255),
  weight varchar(255),
  modify_time datetime
);

-- ---- IP routing, system checks, AIM ----
-- IP短信策略 (SmsIpStrategyHandler): sign, template hold JSON arrays of strings
CREATE TABLE IF NOT EXISTS sms_ip_strategy (
  id int AUTO_INCREMENT PRIMARY KEY,
  sp_id varchar(16),
  channel_id varchar(16),
  factory varchar(128),
  sign text,
  template text
);
-- ip_type param (JSON): "type" names the type (IpTypeHandler); sxydkx/kxcheck also sendUrl, apiId,
-- secret, calling, limit; oppo/vivo/honor/xiaomi channelId (g<id> = weight group) and calling
