// Stand-in for the scrambled HTTP request parameters com.c.a.a.ae: a(key, value) puts a form
// field; com.c.a.a.a_2 sends them URL-encoded.
package com.c.a.a;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ae {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** Puts a field; a null value is left out, as no form can carry it. */
    public void a(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    /** The fields as an application/x-www-form-urlencoded body. */
    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
