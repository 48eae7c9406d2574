// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

/** "CN=a/OU=b/O=c" or "a/b/c"; a name without "/" or "=" (flat, or an Internet address) stays as it is. */
final class LocalName extends LocalBase implements Name {
    private final String name;
    private final String[] labels, values;

    LocalName(String name) {
        this.name = name == null ? "" : name.trim();
        String[] parts = this.name.contains("/") || this.name.contains("=") ? this.name.split("/") : new String[0];
        labels = new String[parts.length];
        values = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            labels[i] = eq > 0 ? parts[i].substring(0, eq).trim().toUpperCase() : i == 0 ? "CN" : i == parts.length - 1 ? "O" : "OU";
            values[i] = parts[i].substring(eq + 1).trim();
        }
    }

    private String join(boolean withLabels) {
        if (values.length == 0)
            return name;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i > 0 ? "/" : "").append(withLabels ? labels[i] + "=" : "").append(values[i]);
        return sb.toString();
    }

    public String getAbbreviated() {
        return join(false);
    }

    public String getCanonical() {
        return join(true);
    }

    public String getCommon() {
        return values.length == 0 ? name : values[0];
    }
}
