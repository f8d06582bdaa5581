/*
 * Command-line helper that prints values from an AndroidManifest.xml found near where this class
 * was loaded. The first argument picks the output: none or "versionCode" prints the versionCode
 * attribute, "versionName" prints versionName, and "dir" prints only the resolved root directory.
 * getRootPath derives the directory from the class's code source, and main looks for the manifest
 * there and then one level up. An XPath namespace context binds the android prefix, and any
 * exception prints a fallback value for the requested attribute instead.
 */
package com.nd.up91.tool;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class VersionReader {

    public static void main(String[] args) {

        // Any other first argument sets none of the three flags: for args ["foo"] the manifest is
        // still parsed but nothing is printed.
        boolean getVersionCode =  args == null || args.length == 0 || (args.length >= 1 && "versionCode".equals(args[0]));
        boolean getVersionName =  args != null && args.length >= 1 && "versionName".equals(args[0]);
        boolean onlyDir = args != null && args.length >= 1 && "dir".equals(args[0]);
        try {
            String dir = getRootPath();
            if (onlyDir) {
                System.out.print(dir);
            }
            else {
                String manifestPath = dir + "/AndroidManifest.xml";
                File manifestFile = new File(manifestPath);
                // The parent-directory fallback is not checked for existence, so if it is absent
                // too, parsing throws and the catch prints the defaults.
                if (! manifestFile.exists()) {
                    manifestFile = new File(dir + "/../AndroidManifest.xml");
                }
                // If the parser does not support the feature set below, setFeature throws and the
                // catch prints the fallback values.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 禁止DOCTYPE，防止外部实体注入
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(manifestFile);

                XPathFactory xpathFactory=XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                xpath.setNamespaceContext(new NamespaceContext() {
                    @Override
                    public String getNamespaceURI(String prefix) {
                        // The android prefix is matched case-insensitively; any unknown prefix
                        // maps to the empty namespace.
                        if("android".equalsIgnoreCase(prefix)) {
                            return "http://schemas.android.com/apk/res/android";
                        }
                        else if("xml".equals(prefix)) {
                            return "http://www.w3.org/XML/1998/namespace";
                        }
                        else {
                            return "";
                        }
                    }
                    @Override
                    public String getPrefix(String namespaceURI) {
                        // The reverse lookup answers android only for the empty namespace URI, and
                        // getPrefixes always lists android alone.
                        return "".equals(namespaceURI) ? "android" : null;
                    }
                    @Override
                    @SuppressWarnings("rawtypes")
                    public Iterator getPrefixes(String namespaceURI) {
                        List<String> prefixes = new ArrayList<String>();
                        prefixes.add("android");
                        return (prefixes.iterator());
                    }
                });

                if (getVersionCode)
                {
                    XPathExpression expr = xpath.compile("/manifest/@versionCode");
                    // STRING evaluation yields an empty string when the attribute is absent, so
                    // nothing visible is printed.
                    String result = (String) expr.evaluate(doc, XPathConstants.STRING);
                    System.out.print(result);
                }
                if (getVersionName) {
                    XPathExpression expr = xpath.compile("/manifest/@versionName");
                    String result = (String) expr.evaluate(doc, XPathConstants.STRING);
                    System.out.print(result);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // After the stack trace goes to stderr, stdout gets "1" for versionCode or "1.0.1" for
            // versionName; in "dir" mode nothing is printed.
            if (getVersionCode)
                System.out.print("1");
            if (getVersionName)
                System.out.print("1.0.1");
        }

    }

    /**
     * 查找根路径，包含jar包的路径，如果是jar包方式运行的，返回jar包所在的路径
     *如果是在IDE中运行的，就返回classes所在的路径
     * @return 根路径
     */
    public static String getRootPath() {
        // URLDecoder turns escapes such as %20 back into characters. For example, on Windows
        // "/C:/work/app/tool.jar" loses its leading slash to become "C:/work/app/tool.jar".
        // Cutting at the last slash then gives "C:/work/app", and the separators become
        // "C:\work\app".
        String path = URLDecoder.decode(VersionReader.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("file:/", ""));
        if (path.startsWith("/") && File.separatorChar == '\\') {
            path = path.substring(1);
        }

        path = path.substring(0, path.replace("file:/", "").lastIndexOf("/"));
        // A nested jar location such as "/opt/app/tool.jar!/lib" first cuts to
        // "/opt/app/tool.jar!", and this second cut yields "/opt/app".
        if (path.endsWith("!")) {
            path = path.substring(0, path.replace("file:/", "").lastIndexOf("/"));
        }
        return path.replace("/", File.separator).trim();
    }


}
