# Gmail stand-in: a folder holds one message per Message-ID, so a second copy added to it is dropped;
# a message added to a label (any folder but All Mail and Trash), or restored from Trash, is also in
# All Mail, unless All Mail has it already; flags set or cleared on a message in one folder are set
# or cleared on it in all.
require ["fileinto", "copy", "environment", "vnd.dovecot.imapsieve", "variables", "vnd.dovecot.execute"];
if header :matches "message-id" "*" { set "id" "${1}"; }
if environment :matches "imap.mailbox" "*" { set "folder" "${1}"; }
if environment "imap.cause" "FLAG" {
  execute "gmail" ["flags", "${folder}", "${id}"];
  stop;
}
if execute "gmail" ["has", "${folder}", "${id}", "2"] {
  discard;
  stop;
}
if not environment :matches "imap.mailbox" ["[Gmail]/All Mail", "[Gmail]/Trash"] {
  if anyof (environment "imap.cause" "APPEND", environment "vnd.dovecot.mailbox-from" "[Gmail]/Trash") {
    if not execute "gmail" ["has", "[Gmail]/All Mail", "${id}", "1"] {
      fileinto :copy "[Gmail]/All Mail";
    }
  }
}
