/*
 * Builds and serves two lookup tables for algorithm plugins found on the classpath. At class load,
 * one static scan files the entries of each plugin_config.xml marked auto or integration under
 * their category or integration key. A second scan turns each auto_config.xml into text whose
 * ${key} placeholders are filled from that plugin's <id>_zh_CN.properties. tree and parmeter check
 * these static maps first, then a serialized file named by the key plus TMP_VERSION in the
 * classpath root, and last rescan the classpath, caching what they find. Both maps are plain
 * static HashMaps shared by all instances.
 */
package org.com.valdarex.tempo.mine.cloud.autobase;

import com.valdarex.tempo.mine.operator.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class AutoBaseXml {
	private final Logger LOGGER = Logger.getLogger(AutoBaseXml.class);  

	protected static final String SCAN_PATH = "classpath*:META-INF/**/plugin_config.xml";
	protected static final String SCAN_PARA_PATH = "classpath*:META-INF/**/auto_config.xml";
	protected static final String CN_PATH = "classpath*:META-INF/**/";
	/**
	 * Matches ${key}, where key is word characters and dots, with group 1 holding the key; for
	 * example ${algo.name} gives algo.name.
	 */
	protected static final Pattern KEY_PATTERN = Pattern.compile("\\$\\{([\\w\\.]+)\\}");
	/**
	 * Same expression as KEY_PATTERN, kept as a string for String.replaceFirst.
	 */
	protected static final String REGEX = "\\$\\{([\\w\\.]+)\\}";

	/**
	 * Appended to a category or algorithm id to name the serialized file looked for in the
	 * classpath root directory.
	 */
	public static final String TMP_VERSION = "_v180622";
	/**
	 * Static initializers run in textual order, so algoMap is filled before algoParMap; each init
	 * method assigns the field itself and returns that same map.
	 */
	private static Map<String, List<Map<String, Object>>> algoMap = initMap();
	private static  Map<String, String> algoParMap = initMapPar();
	
	private static Map<String, List<Map<String,Object>>> initMap() {
		algoMap = new HashMap<>();
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(); 
		try {
			Resource[] createResources = resolver.getResources(SCAN_PATH);
			for (Resource resource : createResources) {
				try {
					Map<String, Object> model = XMLUtils.dom2Map(XMLUtils.string2Dom(readStream(resource)));
					// Plugins flagged neither auto nor integration are skipped.
					if( model.get("auto") == null &&  model.get("integration") == null) continue;
					String autoType = (String) model.get("category");
					// A missing id or name throws here, and the inner catch drops this plugin.
					String id = model.get("id").toString();
					HashMap<String, Object> map = new HashMap<>();
					map.put("id", id);
					map.put("category", model.get("category"));
					map.put("autoNum", model.get("autoNum"));
					
					//中文转换
					String name = model.get("name").toString();
					// matches needs the whole name to be one placeholder: "${algo.name}" is looked
					// up, while "Sort ${x}" is stored as written. A key absent from the properties
					// gives a null name.
					if(name.matches(KEY_PATTERN.toString())) {
						Properties prop = loadProperties(resolver, id);
						Matcher m = KEY_PATTERN.matcher(name);
						if (m.find()) {
							// 获取group(0)匹配所有的字符,group(1)匹配第一个()内面的字符
							String k = m.group(1);
							map.put("name", prop.getProperty(k));
						}
					}else {
						map.put("name", name);
					}
					
					// auto must be the string "true"; the entry is then filed under its category.
					if(model.get("auto") != null && model.get("auto").equals("true")){
						if(algoMap.containsKey(autoType)) {
							List<Map<String, Object>> rs = algoMap.get(autoType);
							rs.add(map);
						}else {
							List<Map<String, Object>> rs = new ArrayList<>();
							rs.add(map);
							algoMap.put(autoType, rs);
						}
					}
					
					if(model.get("integration") != null) { //集成
						// When auto was also true, this same map object already sits in the
						// category list, so entry and type1 show up there too.
						map.put("entry", model.get("entry"));
						map.put("type1", model.get("type")); //能力类型
						String integration = (String) model.get("integration");
						if(algoMap.containsKey(integration)) {
							List<Map<String, Object>> rs = algoMap.get(integration);
							rs.add(map);
						}else {
							List<Map<String, Object>> rs = new ArrayList<>();
							rs.add(map);
							algoMap.put(integration, rs);
						}
					}
				} catch (Exception e) {
					// A plugin that fails to read, or lacks its properties file, is left out, and the
					// scan goes on with the next.
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return algoMap;
		}
		return algoMap;
		
	}
	
	private static Map<String,String> initMapPar(){
		
		algoParMap = new HashMap<>();
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(); 
		try {
			Resource[] createResources = resolver.getResources(SCAN_PARA_PATH);
			for (Resource resource : createResources) {
				try {
					String readStr = readStream(resource);
					Map<String, Object> model = XMLUtils.dom2Map(XMLUtils.string2Dom(readStr));
					// A config without an id is skipped; the id also names the properties file,
					// and if that file is absent the catch drops this config.
					if(model.get("id") == null) continue;
					String id = (String) model.get("id");
					Properties prop = loadProperties(resolver, id);
					Matcher m = KEY_PATTERN.matcher(readStr);
					while(m.find()){
					// 获取group(0)匹配所有的字符,group(1)匹配第一个()内面的字符
					String k = m.group(1);
					// Each pass replaces the leftmost placeholder still in readStr, while m walks the
					// unchanged original, so the nth key found fills the nth placeholder. Property
					// values are quoted, so a $ or \ in them stays as written, and a key the
					// properties lack leaves an empty value.
					readStr = readStr.replaceFirst(REGEX, Matcher.quoteReplacement(prop.getProperty(k, "")));
					}
					algoParMap.put(id, readStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}catch(IOException e) {
			e.printStackTrace();
			}
		return algoParMap;
		}
	
	/**
	 * 判断算法类型
	 */
	public List<Map<String, Object>> tree(String AUTOTYPE){
		// Lookup order is the static map, then the serialized file, then a fresh classpath scan.
		if(algoMap.containsKey(AUTOTYPE)) {
			return algoMap.get(AUTOTYPE);
		}else if(fileExist(AUTOTYPE+TMP_VERSION)){
			// A file that cannot be read or cast gives null, which is returned without falling
			// back to the scan.
			return readMap(AUTOTYPE, AUTOTYPE+TMP_VERSION);
		}else {
			List<Map<String, Object>> rs = new ArrayList<>();
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(); 
			try {
				Resource[] createResources = resolver.getResources(SCAN_PATH);
				for (Resource resource : createResources) {
					Map<String, Object> model = XMLUtils.dom2Map(XMLUtils.string2Dom(readStream(resource)));
					// Unlike initMap, only auto plugins count here; integration entries are not
					// gathered.
					if(model.get("auto") != null && model.get("auto").equals("true")){
						if(model.get("category").equals(AUTOTYPE)) {
							String id = model.get("id").toString();
							HashMap<String, Object> map = new HashMap<>();
							map.put("id", id);
							map.put("category", model.get("category"));
							map.put("autoNum", model.get("autoNum"));
							
							//中文转换
							String name = model.get("name").toString();
							if(name.matches(KEY_PATTERN.toString())) {
								Properties prop = loadProperties(resolver, id);
								Matcher m = KEY_PATTERN.matcher(name);
								if (m.find()) {
									// 获取group(0)匹配所有的字符,group(1)匹配第一个()内面的字符
									String k = m.group(1);
									map.put("name", prop.getProperty(k));
								}
							}else {
								map.put("name", name);
							}
							
							rs.add(map);
						}
					}
				}
				// The result is cached even when empty, so a later call skips the scan; if an
				// exception stops the loop, the partial list is returned uncached.
				algoMap.put(AUTOTYPE, rs);
				return rs;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}
	}
	
	public Object parmeter(Map<String, Object> param){
		String id = (String) param.get("algorithmId");
		// Same three-step lookup as tree, keyed by the algorithmId entry of param.
		if(algoParMap.containsKey(id)) {
			return algoParMap.get(id);
		}else if(fileExist(id + TMP_VERSION)) {
			return readMapPar(id, id + TMP_VERSION);
		}else{
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(); 
			try {
				Resource[] createResources = resolver.getResources(SCAN_PARA_PATH);
				for (Resource resource : createResources) {
					String readStr = readStream(resource);
					Map<String, Object> model = XMLUtils.dom2Map(XMLUtils.string2Dom(readStr));
					if(model.get("id") != null) {
						// Stops at the first config whose id matches, filling and caching its text
						// as initMapPar does.
						if(model.get("id").equals(id)){
							Properties prop = loadProperties(resolver, id);
							Matcher m = KEY_PATTERN.matcher(readStr);
							while(m.find()){
							// 获取group(0)匹配所有的字符,group(1)匹配第一个()内面的字符
							String k = m.group(1);
							readStr = readStr.replaceFirst(REGEX, Matcher.quoteReplacement(prop.getProperty(k, "")));
							}
							algoParMap.put(id, readStr);
							return readStr;
						}
					}
				}
				}catch(Exception e) {
				e.printStackTrace();
				}
			// Returns null, without caching it, when no config has this id or the scan fails, so
			// the next call scans again.
			return null;
		}
	}
	
	private void writeMapPar(String fileName,String readStr) {
		// getResource("/") resolves the classpath root, and its path is used as a directory
		// prefix, so the file lands beside the compiled classes.
		String path = this.getClass().getResource("/").getPath();
		try {
			ObjectOutputStream oi = new ObjectOutputStream(new FileOutputStream(path + fileName));
			oi.writeObject(readStr);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	private Object readMapPar(String id, String fileName){
		String path = this.getClass().getResource("/").getPath();
		File file = new File(path + fileName);
		// Refuses a name that, like "../x", resolves outside the classpath root.
		if (!isWithin(path, file)) {
			return null;
		}
		try (FileInputStream fin = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fin)) {
			// Expects the file to hold one serialized String, the form writeMapPar writes.
			String rs = (String)in.readObject();
			algoParMap.put(id, rs);
			return rs;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void writeMap(String fileName,List<Map<String, Object>> rs) {
		String path = this.getClass().getResource("/").getPath();
		try {
			ObjectOutputStream oi = new ObjectOutputStream(new FileOutputStream(path + fileName));
			oi.writeObject(rs);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> readMap(String AUTOTYPE, String fileName){
		String path = this.getClass().getResource("/").getPath();
		File file = new File(path + fileName);
		if (!isWithin(path, file)) {
			return null;
		}
		try (FileInputStream fin = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fin)) {
			// Expects one serialized list, the form writeMap writes; at this cast only the List
			// type is checked, not the element types.
			List<Map<String, Object>> rs = (List<Map<String, Object>>)in.readObject();
			algoMap.put(AUTOTYPE, rs);
			return rs;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	private boolean fileExist(String fileName) {
		String path = this.getClass().getResource("/").getPath();
		File f = new File(path + fileName);
		// isWithin runs first, so a name escaping the root reports false without probing the
		// outside file.
		return isWithin(path, f) && f.exists();
	}
	
	private static boolean isWithin(String basePath, File file) {
		try {
			// Canonical paths resolve .. segments and symbolic links before the comparison.
			String base = new File(basePath).getCanonicalPath();
			// The trailing separator keeps a sibling directory from passing as a prefix: with base
			// /app/classes, /app/classes2/x fails while /app/classes/x passes.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * 读取算法的 <id>_zh_CN.properties
	 */
	private static Properties loadProperties(ResourcePatternResolver resolver, String id) throws IOException {
		// Takes the first match across all classpath roots; with no match the array is empty, and
		// [0] throws ArrayIndexOutOfBoundsException to the caller.
		Resource chResource = resolver.getResources(CN_PATH + id +"_zh_CN.properties")[0];
		Properties prop = new Properties();
		try (InputStream in = chResource.getInputStream()) {
			prop.load(in);
		}
		return prop;
	}
	
	/**
	 * 读取 ClassPath 路径下的文件
	 */
	private static String readStream(Resource resource) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                // readLine strips line ends, so each line gets \n back and non-empty text always
                // ends with one.
                sb.append(str + "\n");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets null and hands it on to the XML parsing step.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
	
}
