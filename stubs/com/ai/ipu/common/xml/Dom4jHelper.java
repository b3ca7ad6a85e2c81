package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for ipu-common's Dom4jHelper: reads an XML document with dom4j.
 */
public class Dom4jHelper {
    private final Element root;

    public Dom4jHelper(InputStream in) throws Exception {
        this.root = new SAXReader().read(in).getRootElement();
    }

    /**
     * @return { root name: one map per child element, holding its attributes under "childName_attr" }
     */
    public Map<String, Object> getAll() {
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Element child : root.elements()) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(child.getName() + "_attr", attributes(child));
            children.add(data);
        }
        Map<String, Object> all = new HashMap<String, Object>();
        all.put(root.getName(), children);
        return all;
    }

    /**
     * @param path element names from the root, such as "configs/limit-hosts/limit-host"
     * @return the attributes of each element on that path
     */
    public List<Map<String, String>> getAttributes(String path) {
        String[] names = path.split("/");
        List<Element> elements = new ArrayList<Element>();
        if (root.getName().equals(names[0])) {
            elements.add(root);
        }
        for (int i = 1; i < names.length; i++) {
            List<Element> next = new ArrayList<Element>();
            for (Element element : elements) {
                next.addAll(element.elements(names[i]));
            }
            elements = next;
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Element element : elements) {
            result.add(attributes(element));
        }
        return result;
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> attrs = new HashMap<String, String>();
        for (Attribute attribute : element.attributes()) {
            attrs.put(attribute.getName(), attribute.getValue());
        }
        return attrs;
    }
}
