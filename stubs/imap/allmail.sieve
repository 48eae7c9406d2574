# Gmail stand-in: a message added to a label (any folder but All Mail and Trash) is also in All Mail.
require ["fileinto", "copy", "environment", "imapsieve"];
if not environment :matches "imap.mailbox" ["[Gmail]/All Mail", "[Gmail]/Trash"] {
  fileinto :copy "[Gmail]/All Mail";
}
