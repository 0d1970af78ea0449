/*
 * Parses absolute URL strings into scheme, host, port, path and query, and resolves relative
 * references against a base Url. An absolute string goes through parse, which uses authorityEnd to
 * find where the path starts and parseAuthority to split host from port. A relative string with a
 * base copies the base's scheme, host and port and passes the reference to resolve, which merges
 * paths and removes dot segments. toString rebuilds the text, equals compares host, port, path and
 * query, and the static encode and decode handle form-style escapes.
 */
package admin;

public class Url {

    private String scheme;
    private String host;
    private int port = -1;
    private String path;
    private String query;

    public Url(String urlString) {
        parse(urlString);
    }

    public Url(Url url, String urlString) {
        // Only a string without "://" counts as relative, and only when a base is given; otherwise
        // parse runs, which throws for a relative string.
        if (url != null && urlString.indexOf("://") == -1) {
            scheme = url.scheme;
            host = url.host;
            port = url.port;
            // With no "://" in urlString, authorityEnd returns 0, so the whole string is the
            // reference given to resolve. The base's query is never kept, because resolve sets
            // query from the reference alone.
            int offset = authorityEnd(urlString);
            if (offset == -1) {
                // host only
                resolve(url.path, "/");
            } else {
                resolve(url.path, urlString.substring(offset));
            }
        } else {
            parse(urlString);
        }
    }

    private int authorityEnd(String urlString) {
        int protocolIndex = urlString.indexOf("://");
        int queryIndex = urlString.indexOf('?');
        if (protocolIndex == -1 || (queryIndex != -1 && protocolIndex > queryIndex)) {
            return 0;
        } else {
            return urlString.indexOf('/', protocolIndex + 3);
        }
    }

    private void parse(String urlString) {
        int pathIndex = authorityEnd(urlString);
        if (pathIndex == 0) {
            throw new RuntimeException("Missing URL protocol/host");
        } else if (pathIndex == -1) {
            // A URL with nothing after the host but a query gets "/" as its path.
            path = "/";
            int protocolIndex = urlString.indexOf("://");
            if (protocolIndex == -1) {
                throw new RuntimeException("Invalid URL protocol");
            }
            scheme = urlString.substring(0, protocolIndex);
            String authority = urlString.substring(protocolIndex + 3);
            int queryIndex = authority.indexOf('?');
            if (queryIndex >= 0) {
                query = authority.substring(queryIndex + 1);
                authority = authority.substring(0, queryIndex);
            }
            parseAuthority(authority);
        } else {
            String authority = urlString.substring(0, pathIndex);
            path = urlString.substring(pathIndex);
            int queryIndex = path.indexOf("?");
            if (queryIndex >= 0) {
                query = path.substring(queryIndex + 1);
                path = path.substring(0, queryIndex);
            }
            int protocolIndex = urlString.indexOf("://");
            if (protocolIndex == -1) {
                throw new RuntimeException("Invalid URL protocol");
            }
            scheme = urlString.substring(0, protocolIndex);
            parseAuthority(authority.substring(protocolIndex + 3));
        }
    }

    /**
     * Splits at the first ':'. An empty or non-numeric port ends up as -1 and is replaced by the
     * default, so "h:" and "h:abc" both give port 80, the value defaultPort returns for every
     * scheme.
     */
    private void parseAuthority(String authority) {
        int colonIndex = authority.indexOf(':');
        if (colonIndex == -1) {
            host = authority;
        } else {
            host = authority.substring(0, colonIndex);
            String portString = authority.substring(colonIndex + 1);
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException portNaN) {
                port = -1;
            }
        }
        if (port == -1) {
            port = defaultPort(scheme);
        }
    }

    private int defaultPort(String scheme) {
        return 80;
    }

    /**
     * For base "/a/b" and reference "c?x=1", everything after the base's last '/' is replaced,
     * giving path "/a/c" and query "x=1". An empty reference keeps the base path.
     */
    private void resolve(String basePath, String reference) {
        // split off the query string (if any). The hash ('#') is not
        // removed and stays part of the path
        int qpos;
        String removedQueryString = null;
        if ((qpos = reference.indexOf('?')) == -1) {
            removedQueryString = reference;
            query = null;
        } else {
            removedQueryString = reference.substring(0, qpos);
            query = reference.substring(qpos + 1);
        }

        // resolve the reference against the base path
        if (basePath == null) {
            path = removedQueryString;
        } else if (removedQueryString.length() == 0) {
            path = basePath;
        } else if (removedQueryString.startsWith("/")) {
            path = removedQueryString;
        } else if (basePath.endsWith("/")) {
            path = basePath + removedQueryString;
        } else {
            // truncate after final '/' in basePath
            int lastslash = basePath.lastIndexOf('/');
            if (lastslash != -1) {
                path = basePath.substring(0, lastslash + 1) + removedQueryString;
            } else {
                path = "/" + removedQueryString;
            }
        }
        // remove all the parent/self references "..", "."
        int index = path.length();
        if (path.indexOf('#') >= 0) {
            index = path.indexOf('#');
        }
        int offset;
        while ((offset = path.indexOf("/./")) >= 0) {
            path = path.substring(0, offset) + path.substring(offset + 2);
        }
        int end = 0;
        // Removes a segment along with the "/../" after it, so in "/a/b/../c" offset is 4 and
        // start is 2, giving "/a/c". If no '/' comes before the match, the search moves past it,
        // and a match at index 0 ends the loop.
        while ((offset = path.indexOf("/../", end)) > 0) {
            int start;
            if ((start = path.lastIndexOf('/', offset - 1)) >= 0) {
                path = path.substring(0, start) + path.substring(offset + 3);
                end = 0;
            } else {
                end = offset + 3;
            }
        }
        // A trailing "/.." drops the last segment but keeps its slash, so "/a/b/.." becomes "/a/".
        while (path.endsWith("/..")) {
            int offset2 = path.length() - 3;
            int start;
            if ((start = path.lastIndexOf('/', offset2 - 1)) < 0) {
                break;
            }
            path = path.substring(0, start + 1);
        }
        if (path.startsWith("./") && path.length() > 2) {
            path = path.substring(2);
        }
        if (path.endsWith("/.")) {
            path = path.substring(0, path.length() - 1);
        }
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public final String getQuery() {
        return query;
    }

    public final StringBuffer toBaseString() {
        StringBuffer buffer = new StringBuffer(scheme);
        buffer.append("://");
        buffer.append(host);
        if (port != defaultPort(scheme)) {
            buffer.append(':').append(port);
        }
        buffer.append(path);
        return buffer;
    }
    
    public final String toString() {
        StringBuffer buffer = toBaseString();
        if (query != null) {
            buffer.append('?');
            buffer.append(query);
        }
        return buffer.toString();
    }

    /**
     * The scheme is not compared. hashCode uses only fields that are compared here, so equal Urls
     * hash alike.
     */
    public final boolean equals(Object object) {
        if (object instanceof Url) {
            Url url = (Url) object;
            return (url.host.equals(host)
                    && url.port == port
                    && url.path.equals(path)
                    && queryEquals(url.query));
        }
        return false;
    }

    private boolean queryEquals(String query) {
        return (this.query == null && query == null)
                || (this.query != null && query != null && this.query.equals(query));
    }

    public final int hashCode() {
        return host.hashCode() + path.hashCode() + port;
    }

    /**
     * URL-encodes a string, working on its UTF-8 bytes.
     *
     * @param  value  the value to encode
     *
     * @return the encoded string
     */
    public static final String encode(String value) {
        byte[] valueArray = null;
        try {
            valueArray = value.getBytes("UTF8");
        } catch (Exception e) {
            valueArray = value.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < valueArray.length; i++) {
            // Bytes are tested as signed values, so every byte of a multi-byte UTF-8 sequence is
            // negative, fails the < 32 test and is escaped.
            char c = (char) valueArray[i];
            if (c == ' ') {
                buffer.append('+');
            } else if ("+;/?:@=&\"'<>#%{}|\\^~[]`".indexOf(c) != -1
                    || valueArray[i] < 32 || valueArray[i] > 126) {
                buffer.append('%');
                // The byte of value 10 gives hex "A", padded to "%0A". The byte 0xC3 gives
                // "FFFFFFC3" and keeps "C3", so "é" encodes as "%C3%A9".
                String hex = Integer.toHexString(valueArray[i]).toUpperCase();
                if (hex.length() == 0) {
                    buffer.append("00");
                } else if (hex.length() == 1) {
                    buffer.append('0');
                    buffer.append(hex);
                } else if (hex.length() == 2) {
                    buffer.append(hex);
                } else {
                    // negative bytes give a sign-extended hex string; keep the last two digits
                    buffer.append(hex.substring(hex.length() - 2));
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Decodes a URL-encoded string; each %XX escape becomes one character. <p>
     *
     * @param  value  the string to decode
     *
     * @return the decoded string
     */
    public static final String decode(String value) {
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                try {
                    // The two characters after '%' are read as hex, and i then skips them. If
                    // fewer than two characters follow the '%', substring throws
                    // StringIndexOutOfBoundsException, which is not caught here. Characters that
                    // do not parse as hex become IllegalArgumentException.
                    result.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException();
                }
            } else if (c == '+') {
                result.append(' ');
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
