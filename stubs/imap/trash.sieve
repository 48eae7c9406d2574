# Gmail stand-in: a message copied from All Mail to Trash leaves All Mail (marked \Deleted there).
discard;
