-- Prosody as the control-service client's message bus (tests, README): plain XMPP on loopback,
-- in-band registration, legacy (jabber:iq:auth) login and group rooms under conference.localhost,
-- whose first joiner's password protects them. MB_PORT names the client port, MB_DATA the folder
-- for the pid file and the (in-memory) data.
--   MB_PORT=5222 MB_DATA=/tmp/mb prosody --config src/test/resources/messagebus/prosody.cfg.lua
run_as_root = true
data_path = ENV_MB_DATA
pidfile = ENV_MB_DATA .. "/prosody.pid"
storage = "memory"
log = { warn = "*console" }
certificates = ENV_MB_DATA

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_MB_PORT) }
c2s_direct_tls_ports = {}
http_ports = {}
https_ports = {}
modules_enabled = { "disco", "register", "legacyauth" }
modules_disabled = { "s2s", "offline" }

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	muc_room_locking = false
	muc_room_default_history_length = 0
