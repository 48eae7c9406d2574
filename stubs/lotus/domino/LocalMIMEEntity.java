// Stand-in for the IBM Notes client's Java API (lotus.domino, Notes.jar), which no registry serves: the members
// the project calls, worked on a plain folder store.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MIME entity read from the raw text of a MIME item (a Body(mime) value): its header block, its content as
 * written (still encoded) and, for multipart/*, the parts between its boundary lines as child entities.
 */
final class LocalMIMEEntity extends LocalBase implements MIMEEntity {
    private final String headers, content;
    private final List<LocalMIMEEntity> siblings;

    /** siblings: the parent's child entities, this one among them; empty for the top entity. */
    LocalMIMEEntity(String text, List<LocalMIMEEntity> siblings) {
        String[] parts = text.split("\r?\n\r?\n", 2);
        headers = parts[0];
        content = parts.length > 1 ? parts[1] : "";
        this.siblings = siblings;
    }

    public String getHeaders() {
        return headers;
    }

    private String header(String regex, int group, String otherwise) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(headers);
        return m.find() ? m.group(group) : otherwise;
    }

    public String getContentType() {
        return header("^content-type:\\s*([^/\\s]+)/", 1, "text").toLowerCase();
    }

    public String getContentSubType() {
        return header("^content-type:\\s*[^/\\s]+/([^;\\s]+)", 1, "plain").toLowerCase();
    }

    public String getContentAsText() {
        return content;
    }

    public MIMEEntity getFirstChildEntity() {
        String boundary = header("boundary=\"?([^\";\\s]+)", 1, null);
        if (!getContentType().equals("multipart") || boundary == null)
            return null;
        List<LocalMIMEEntity> children = new ArrayList<LocalMIMEEntity>();
        String[] parts = ("\n" + content).split("\r?\n--" + Pattern.quote(boundary));
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++)
            children.add(new LocalMIMEEntity(parts[i].replaceFirst("^[ \t]*\r?\n", ""), children));
        return children.isEmpty() ? null : children.get(0);
    }

    public MIMEEntity getNextSibling() {
        int next = siblings.indexOf(this) + 1;
        return next > 0 && next < siblings.size() ? siblings.get(next) : null;
    }
}
