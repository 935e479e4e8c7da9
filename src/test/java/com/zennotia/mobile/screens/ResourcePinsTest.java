/*
 * Scans the app's Java and Kotlin sources for number literals shaped like resource ids and checks
 * that R still gives each one's name that value. It first gathers the top 16 bits of every int
 * field in R's nested classes. It keeps only literals whose top 16 bits are among those, or equal
 * 0x7f01. Each kept literal is then named through the ui.R$ tables or a <public> entry of
 * public.xml, and value() resolves that name back through R by reflection, caching the looked-up
 * class per type in TYPES. Mismatches, unknown names and literals named nowhere go into one
 * failure message.
 */
package com.zennotia.mobile.screens;

import static org.junit.Assert.assertTrue;

import com.zennotia.mobile.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The generated R keeps the values the code writes as numbers: every resource id literal in the sources is
 * named by a first-commit name = number table (ui/R$*.java) or pinned in res/values/public.xml, and R gives
 * that name that value.
 */
public class ResourcePinsTest {

    /**
     * Only these types are looked up in ui.R$ tables. A literal of any other type can only be
     * named by a public.xml entry.
     */
    private static final String[] TABLES = {"color", "dimen", "drawable", "id", "layout", "string"};
    /**
     * Matches 0x7f plus exactly six hex digits, or ten decimal digits starting 213 or 214 (e.g.
     * 2131361866). The look-behind and look-ahead reject matches inside a longer word, number or
     * dotted name, so "x0x7f0a004a" and "1.2131361866" are not counted.
     */
    private static final Pattern LITERAL =
            Pattern.compile("(?<![\\w.])(0[xX]7[fF][0-9a-fA-F]{6}|21[34]\\d{7})(?![\\w.])");

    @Test
    public void generatedRKeepsEveryPinnedValue() throws Exception {
        // The numbers in the code that have the form of the app's resource ids (0x7f0a004a, 2131361866).
        Set<Integer> typeBytes = new HashSet<>();
        // Each entry is the top 16 bits of an id, e.g. 0x7f0a004a >>> 16 = 0x7f0a. A literal is
        // only treated as an id when its top 16 bits match one of these.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Array fields are skipped; getInt would throw on them.
                if (field.getType() == int.class) {
                    typeBytes.add(field.getInt(null) >>> 16);
                }
            }
        }
        Map<Integer, String> literals = new HashMap<>();
        List<Path> sources;
        // The try-with-resources closes the walk, which keeps directories open while it is read.
        // Files whose names start with R$ are the name = number tables themselves, so their
        // numbers are not counted as uses.
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().matches(".*\\.(java|kt)$")
                    && !p.getFileName().toString().startsWith("R$")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            List<String> lines = Files.readAllLines(source, StandardCharsets.UTF_8);
            for (int n = 0; n < lines.size(); n++) {
                Matcher m = LITERAL.matcher(lines.get(n));
                while (m.find()) {
                    // The pattern admits decimals up to 2149999999, which is above
                    // Integer.MAX_VALUE, so Integer.decode would throw. Long.decode followed by
                    // the int cast keeps the low 32 bits instead. For example, 2131361866 becomes
                    // 0x7f0a004a.
                    int v = (int) (long) Long.decode(m.group(1));
                    if (typeBytes.contains(v >>> 16) || (v >>> 16) == 0x7f01) {
                        // Only the first place a value is found is kept, so the failure message
                        // points to one use even when the value repeats.
                        literals.putIfAbsent(v, source.getFileName() + ":" + (n + 1) + " " + m.group(1));
                    }
                }
            }
        }
        // A wrong path or pattern would find nothing and let the final check pass with nothing
        // checked; the floor catches that.
        assertTrue("resource literals found: " + literals.size(), literals.size() > 200);

        // Each is named by a first-commit table (ui/R$<type>) or pinned in public.xml, and R gives that name it.
        List<String> wrong = new ArrayList<>();
        // Holds every value that some table or public.xml names. Every public.xml entry is added
        // and checked, even when no literal uses it.
        Set<Integer> named = new HashSet<>();
        for (String type : TABLES) {
            // A missing ui.R$ table throws ClassNotFoundException and fails the test instead of
            // being skipped.
            for (Field field : Class.forName("com.zennotia.mobile.ui.R$" + type).getFields()) {
                int pinned = field.getInt(null);
                // Table entries that no literal uses are not compared with R.
                if (literals.containsKey(pinned)) {
                    named.add(pinned);
                    check(wrong, "ui/R$" + type, type, field.getName(), pinned);
                }
            }
        }
        NodeList pins = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/public.xml")).getElementsByTagName("public");
        for (int i = 0; i < pins.getLength(); i++) {
            Element pin = (Element) pins.item(i);
            int pinned = Integer.decode(pin.getAttribute("id"));
            named.add(pinned);
            check(wrong, "public.xml", pin.getAttribute("type"), pin.getAttribute("name"), pinned);
        }
        // A literal left without a name is reported as "file:line literal: pinned nowhere".
        for (Map.Entry<Integer, String> literal : literals.entrySet()) {
            if (!named.contains(literal.getKey())) {
                wrong.add(literal.getValue() + ": pinned nowhere");
            }
        }
        assertTrue(wrong.size() + " values differ:\n" + String.join("\n", wrong), wrong.isEmpty());
    }

    /**
     * Reports a line such as "ui/R$id id/menu_btn = 0x7f0a004a, R has 0x7f0a004b", or "no such
     * name" when R lacks it. The null test comes first, so unboxing made for the comparison cannot
     * throw.
     */
    private static void check(List<String> wrong, String where, String type, String name, int pinned) {
        Integer made = value(type, name);
        if (made == null || made != pinned) {
            wrong.add(where + " " + type + "/" + name + " = 0x" + Integer.toHexString(pinned) + ", R has "
                    + (made == null ? "no such name" : "0x" + Integer.toHexString(made)));
        }
    }

    /**
     * Maps a type name to R's nested class of that name, or to Object.class when there is none.
     * Object.class then fails getField, so value() returns null.
     */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    /**
     * Returns the int R gives type/name, or null when R has no such type or field.
     */
    private static Integer value(String type, String name) {
        try {
            Class<?> table = TYPES.computeIfAbsent(type, t -> {
                try {
                    return Class.forName("com.zennotia.mobile.R$" + t);
                } catch (ClassNotFoundException e) {
                    return Object.class;
                }
            });
            return table.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
