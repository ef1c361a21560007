/*
 * Request base that sets timestamp and then sign just before sending, so the timestamp is part of
 * the signed text. signSelf walks from the runtime subclass up to BaseReq, so subclass fields
 * count too, and the TreeMap gives the name order. If a subclass and a superclass both declare a
 * field with the same name, the superclass value is put last and wins.
 */
package com.bridaro.flyfish.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Base of every request body. sign is the SHA-256 hex of the non-null fields (except sign),
 * sorted by name, as name=value joined with '&'.
 */
public class BaseReq {
    public long timestamp;
    public String sign;

    public void signSelf() {
        timestamp = System.currentTimeMillis();
        TreeMap<String, String> values = new TreeMap<>();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.getName().equals("sign")) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(this);
                    // Null fields are left out entirely, so null and absent sign alike; for
                    // example, timestamp 5 and user "a" give "timestamp=5&user=a".
                    if (value != null) {
                        values.put(f.getName(), String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sign = DigestUtils.sha256Hex(sb.toString());
    }
}
