-- Setup of the backend's XMPP server for the tests and the start: Debian's prosody on this
-- machine only, as xmpp.example:5222 (stubs/hosts), with plain login allowed and no encryption
-- required. Accounts live in memory; the server stand-in (XmppBackend) registers them as the
-- backend does.
-- Start: prosody -D --config stubs/xmpp/prosody.cfg.lua
run_as_root = true
pidfile = "/tmp/ff-prosody/prosody.pid"
data_path = "/tmp/ff-prosody"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "register"; "ping"; "posix"; "offline" }
modules_disabled = { "s2s"; "tls" }
authentication = "internal_plain"
storage = "memory"
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
log = { info = "/tmp/ff-prosody/prosody.log" }

VirtualHost "xmpp.example"
