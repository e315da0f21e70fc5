/*
 * Runs the app once from the command line, in the form of a test method. It builds a Phone, sets
 * its Wi-Fi and pushes files. It then starts either the launcher or a named activity, with extras
 * parsed from a system property. After that it alternates settling and printing the screen, once
 * at the start and once after each tap. Everything is read from system properties, and every step
 * gets the same wait.
 */
package com.suncoamba.goaction;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: under Robolectric, the manifest's Application and launcher activity, or the activity of
 * -Dgoaction.start=CLASS with the extras of -Dgoaction.extras=k=v;k:int=1;k:long=2;k:files=NAME@URL,NAME@URL
 * (as `am start` would: strings, true/false as booleans, [a|b|c] as a list of strings; :files is a list of FileEntity).
 * -Dgoaction.wifi=SSID,BSSID,IP sets the phone's Wi-Fi ("off": Wi-Fi off); -Dgoaction.tap=id,id,... taps views in
 * order ("back" presses Back, "id:n" the n-th item of a list, "list#N" row N of that list, "item:n" of a dialog's
 * list, "id=text" types); -Dgoaction.push=FILE,FILE
 * first copies files of this machine onto the phone's DCIM/GoAction;
 * -Dgoaction.wait=MS is how long each step lets the app run (default 3000). After the start and after each
 * tap it prints what the screen shows. Not a *Test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void launch() throws Exception {
        Phone phone = new Phone().wifi(System.getProperty("goaction.wifi"));
        // An unset property splits into one empty string, which is skipped.
        for (String f : System.getProperty("goaction.push", "").split(",")) if (!f.isEmpty()) phone.push(new java.io.File(f));
        String start = System.getProperty("goaction.start");
        if (start == null || start.isEmpty()) {
            phone.launch();
        } else {
            Intent i = new Intent().setClassName(phone.app, start);
            for (String kv : System.getProperty("goaction.extras", "").split(";")) {
                int eq = kv.indexOf('=');
                // Without an '=', the key is empty and v is the whole entry, so the entry is
                // dropped; an unset property gives just one such empty entry.
                String k = eq > 0 ? kv.substring(0, eq) : "", v = kv.substring(eq + 1);
                // Type suffixes are checked before plain keys: "n:int=5" puts the int 5 under "n",
                // and "n:long=5" puts a long.
                if (k.endsWith(":int")) i.putExtra(k.substring(0, k.length() - 4), Integer.parseInt(v));
                else if (k.endsWith(":long")) i.putExtra(k.substring(0, k.length() - 5), Long.parseLong(v));
                else if (k.endsWith(":files")) i.putExtra(k.substring(0, k.length() - 6), files(v));
                else if (eq <= 0) continue;
                else if (v.startsWith("[") && v.endsWith("]")) { // a list of strings: [a|b|c]
                    // The bar is escaped because split takes a regex: "[a|b]" gives a list of a
                    // and b.
                    i.putExtra(k, new ArrayList<>(Arrays.asList(v.substring(1, v.length() - 1).split("\\|"))));
                } else if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v));
                else i.putExtra(k, v);
            }
            phone.start(i);
        }
        System.out.println("Started " + phone.top().getClass().getName() + " in "
                + phone.top().getApplication().getClass().getName());
        // Long.getLong reads the property as a number and falls back to 3000 ms when it is unset
        // or unparsable.
        long wait = Long.getLong("goaction.wait", 3000L);
        phone.settle(wait);
        print(phone);
        for (String id : System.getProperty("goaction.tap", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            System.out.println("> tap " + id.trim());
            // Ids are trimmed so that "a, b" works; blank entries are skipped.
            phone.tap(id.trim()).settle(wait);
            print(phone);
        }
    }

    /** "name@url,name@url": a list of the app's FileEntity, as the camera file lists hand it on. */
    private static java.util.ArrayList<com.welrira.entity.FileEntity> files(String spec) {
        java.util.ArrayList<com.welrira.entity.FileEntity> list = new java.util.ArrayList<>();
        for (String f : spec.split(",")) {
            com.welrira.entity.FileEntity e = new com.welrira.entity.FileEntity();
            // The entry is split at the first '@': "a.jpg@URL" gives the name a.jpg and everything
            // after it as the URL. An entry without an '@' throws.
            e.setName(f.substring(0, f.indexOf('@')));
            e.setUrl(f.substring(f.indexOf('@') + 1));
            list.add(e);
        }
        return list;
    }

    private static void print(Phone phone) {
        for (String line : phone.screen()) System.out.println(line);
    }
}
