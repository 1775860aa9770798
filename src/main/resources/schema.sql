-- Tables of the SMS API back end (MariaDB). Loaded by stubs/services.sh; safe to load again.

-- ---- base (issue 2) ----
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
  iptype varchar(64)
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

-- ---- numbers and content (issue 3) ----

-- ---- balance, limits and speed (issue 4) ----

-- ---- signs, words, templates (issue 5) ----

-- ---- tasks, queues, black batch, RocketMQ (issue 6) ----

-- ---- IP routing, system checks, AIM (issue 7) ----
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
-- 阅信(AIM) settings of an SP (AimSendHandler)
ALTER TABLE sms_sp_info ADD COLUMN IF NOT EXISTS aim_app_id varchar(64);
ALTER TABLE sms_sp_info ADD COLUMN IF NOT EXISTS aim_app_key varchar(64);
ALTER TABLE sms_sp_info ADD COLUMN IF NOT EXISTS aim_tmpl_id varchar(64);
ALTER TABLE sms_sp_info ADD COLUMN IF NOT EXISTS aim_sms_type varchar(8);
