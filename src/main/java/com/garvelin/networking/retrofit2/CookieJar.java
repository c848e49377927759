/*
 * A Map from cookie name to value, backed by a ConcurrentHashMap and persisted through a
 * CookieProvider. The static addAll methods load the jar from the provider, merge the new cookies
 * and write the jar back. They are synchronized on the class so that two merges through them
 * cannot interleave and lose each other's writes. Stored values keep only the text before the
 * first ';'. CookieJarToString turns a jar into a flat JSON object and back.
 */
package com.garvelin.networking.retrofit2;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CookieJar implements Map<String, String> {

  private ConcurrentHashMap<String, String> mJar;

  /**
   * Each string is parsed by put(String). An empty list still writes the unchanged jar back to the
   * provider.
   */
  public static synchronized void addAll(
    Context context, CookieProvider cookieProvider, List<String> cookies) {
    CookieJar cookieJar = cookieProvider.getCookies(context);
    for (String cookie : cookies) {
      cookieJar.put(cookie);
    }
    cookieProvider.putCookies(context, cookieJar);
  }

  /**
   * Strips cookie attributes, for example "abc; Path=/; HttpOnly" becomes "abc". A value without
   * ';' is returned as it is.
   */
  private static String filterValue(String value) {
    int semiIndex = value.indexOf(';');
    if (semiIndex == -1) {
      return value;
    } else {
      return value.substring(0, semiIndex);
    }
  }

  /**
   * Keys and values are paired by index. Extra values are ignored, and a values list shorter than
   * keys throws IndexOutOfBoundsException.
   */
  public static synchronized void addAll(
    Context context, CookieProvider cookieProvider, List<String> keys, List<String> values) {
    CookieJar cookieJar = cookieProvider.getCookies(context);
    for (int i = 0; i < keys.size(); i++) {
      cookieJar.mJar.put(keys.get(i), filterValue(values.get(i)));
    }
    cookieProvider.putCookies(context, cookieJar);
  }

  /**
   * Private, so jars come from CookieJarToString.get. A null map gives an empty jar.
   */
  private CookieJar(ConcurrentHashMap<String, String> map) {
    mJar = map == null ? new ConcurrentHashMap<String, String>() : map;
  }

  @Override
  public void clear() {
    mJar.clear();
  }

  @Override
  public boolean containsKey(Object o) {
    return mJar.containsKey(o);
  }

  @Override
  public boolean containsValue(Object o) {
    return mJar.containsValue(o);
  }

  @Override
  public Set<Map.Entry<String, String>> entrySet() {
    return mJar.entrySet();
  }

  @Override
  public String get(Object o) {
    return mJar.get(o);
  }

  @Override
  public boolean isEmpty() {
    return mJar.isEmpty();
  }

  @Override
  public Set<String> keySet() {
    return mJar.keySet();
  }

  @Override
  public String put(String key, String value) {
    return mJar.put(key, value);
  }

  /**
   * Splits at the first '=': "sid=abc; Path=/" stores key "sid" with value "abc". A string with no
   * '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
   */
  public void put(String cookie) {
    int i = cookie.indexOf('=');
    String key = cookie.substring(0, i);
    String value = filterValue(cookie.substring(i + 1));
    put(key, value);
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> map) {
    mJar.putAll(map);
  }

  @Override
  public String remove(Object o) {
    return mJar.remove(o);
  }

  @Override
  public int size() {
    return mJar.size();
  }

  @Override
  public Collection<String> values() {
    return mJar.values();
  }

  public static class CookieJarToString {

    public CookieJarToString() {}

    /**
     * A null string yields an empty jar rather than null.
     */
    public CookieJar get(String cookieString) {
      if (cookieString == null) {
        return new CookieJar(null);
      }
      Gson gson = new Gson();
      Type type = new TypeToken<ConcurrentHashMap<String, String>>() {}.getType();
      return new CookieJar(gson.fromJson(cookieString, type));
    }

    /**
     * Casts its argument to String, so any other type throws ClassCastException.
     */
    public Object get(Object o) {
      return get((String) o);
    }

    public String put(CookieJar cookieJar) {
      if (cookieJar == null) {
        return null;
      }
      Gson gson = new Gson();
      // Only the inner map is serialized, giving a flat name-to-value JSON object that get(String)
      // reads back with the same map type.
      return gson.toJson(cookieJar.mJar);
    }

    /**
     * Casts its argument to CookieJar, so any other type throws ClassCastException.
     */
    public Object put(Object o) {
      return put((CookieJar) o);
    }
  }
}
