/* Stand-in for the host framework: a module's texts, read from the class path:
   lexicon/<module>.properties, overridden by lexicon/<language>/<module>.properties. */
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BModule;
import javax.baja.sys.Context;

public final class Lexicon
{
  public static Lexicon make(BModule module, Context cx) { return make(module.getModuleName(), cx); }

  public static Lexicon make(String module, Context cx)
  {
    String lang = cx == null ? "en" : cx.getLanguage();
    return cache.computeIfAbsent(lang + '/' + module,
      k -> new Lexicon(load("lexicon/" + module + ".properties"), load("lexicon/" + k + ".properties")));
  }

  private Lexicon(Properties module, Properties language)
  {
    this.module = module;
    this.language = language;
  }

  public Properties getModuleProperties() { return module; }
  public Properties getLanguageProperties() { return language; }

  public String get(String key) { return language.getProperty(key, module.getProperty(key)); }

  public String get(String key, String def)
  {
    String s = get(key);
    return s == null ? def : s;
  }

  public String getText(String key) { return get(key, key); }
  public String getText(String key, Object[] args) { return MessageFormat.format(getText(key), args); }

  private static Properties load(String resource)
  {
    Properties p = new Properties();
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(resource))
    {
      if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read " + resource, e);
    }
    return p;
  }

  private static final ConcurrentHashMap<String, Lexicon> cache = new ConcurrentHashMap<>();
  private final Properties module, language;
}
