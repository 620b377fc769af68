/*
 * Saves downloaded plist files into the app's private data directory and turns them into Screen
 * models. saveFile streams a download to a .part file and renames it into place. getScreen later
 * parses a file by name: it builds the home screen from a dictionary with a Home key or a landing
 * page from an array, and returns null for any other shape or on any parse error. Both parsers map
 * element keys case-insensitively onto ScreenElement fields, and the landing-page parser drops the
 * admin messaging item for non-admin users.
 */
package com.quamelia.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import retrofit.mime.TypedInput;

/**
 * Responsible for reading, writing and parsing all the plists
 *
 */
public class FileHandler {

    private static final String TAG = "FileHandler";

    private Context context;

    public  FileHandler(Context context) {
        this.context = context;
    }

    public File getFileLocation(String fileName) {
        // Uses the same path scheme as saveFile and fileExists, so a name saved there can be read
        // back here.
        return new File(getRootFolder() + File.separator + fileName);
    }

    public void saveFile(TypedInput response, String fileName) {
        String dataDir = getRootFolder();
        File dir = new File(dataDir);
        if(!dir.exists()) {
            // mkdir creates only the final package folder, inside the system data directory.
            dir.mkdir();
        }

        String downloadLocation = dataDir + File.separator + fileName;
        // Written beside the saved copy, which it replaces only once it is complete.
        File partFile = new File(downloadLocation + ".part");
        try (FileOutputStream outputStream = new FileOutputStream(partFile);
             InputStream bufferedInputStream = new BufferedInputStream(response.in())) {

            int bytesRead;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0 ,bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            bufferedInputStream.close();
            // The rename happens only after the whole stream was written; an IOException anywhere
            // leaves the .part file and any earlier saved copy where they are.
            partFile.renameTo(new File(downloadLocation));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getRootFolder() {
        // Resolves to the system data directory, then data, then the package name, which gives
        // /data/data/ plus the package on a typical device.
        return Environment.getDataDirectory() + File.separator + "data" + File.separator + context.getPackageName();
    }

    public Screen getScreen(String fileName) {
        Screen screen = null;

        try {
            // A missing file or any parse failure is caught below and yields a null screen.
            NSObject object = PropertyListParser.parse(getFileLocation(fileName));
            // A dictionary without a Home key also leaves the result null.
            if(object instanceof  NSDictionary) {
                NSDictionary dictionary = (NSDictionary)object;
                HashMap<String, NSObject> map = dictionary.getHashMap();
                if(map.containsKey("Home")) {
                    screen = getHomeScreen(map);
                }
            }
            else if(object instanceof NSArray) {
                screen = getLandingPageScreen(((NSArray)object).getArray());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return screen;
    }

    private Screen getLandingPageScreen(NSObject[] objects) {
        Screen screen = new Screen();
        AppPreferences pref = new AppPreferences(context);
        String userType = pref.getSecurityLevel();
        // A missing security level is treated as member, which hides the admin messaging item.
        if (userType == null) userType = "member";

        // pos counts every array entry, dictionaries included, so a string is only used at
        // positions 0 to 2 (name, background image, banner image); for example, [name, bg, {item},
        // text] ignores text.
        int pos = 0;
        for(NSObject object : objects) {
            if(object instanceof NSString) { // leading strings: name and images
                NSString nsString = (NSString)object;
                if(pos == 0)
                    screen.setName(nsString.getContent());
                else if(pos == 1)
                    screen.setBackgroundImage(nsString.getContent());
                else if(pos == 2)
                    screen.setBannerImage(nsString.getContent());
            } else if(object instanceof NSDictionary) {
                ScreenElement screenElement = new ScreenElement();
                NSDictionary dictionary = (NSDictionary)object;
                for(String key : dictionary.allKeys()) {
                    // Values are read through toString, so nested arrays or dictionaries become
                    // their text form.
                    String value = dictionary.get(key).toString();
                    if(key.equalsIgnoreCase("icon")) {
                        screenElement.setIcon(value); //url to image
                    } else if(key.equalsIgnoreCase("title")) {
                        screenElement.setTitle(value);
                    } else if(key.equalsIgnoreCase("type")) {
                        screenElement.setType(value);
                    } else if(key.equalsIgnoreCase("plist") || key.equalsIgnoreCase("url")) {
                        screenElement.setTypeExtra(value);
                    } else if(key.equalsIgnoreCase("protectedpage")) {
                        // The element is protected only when the value is Y in any case; any other
                        // value clears the flag.
                        screenElement.setProtected(value.equalsIgnoreCase("Y"));
                    } else if(key.equalsIgnoreCase("custom")) {
                        screenElement.setCustomProperty(value);
                    } else if(key.equalsIgnoreCase("counter")) {
                        screenElement.setCounter(value);
                    }
                }

                // hide menu item for non admin user
                if(screenElement.getTitle().equalsIgnoreCase("Messaging (Admin Only)")) {
                    if(userType.equalsIgnoreCase("admin")) {
                        screen.addScreenElement(screenElement);
                    }
                } else {
                    screen.addScreenElement(screenElement);
                }
            }
            pos++; // for each element of menu
        }

        return screen;
    }

    private Screen getHomeScreen(HashMap<String, NSObject> nsObjectHashMap) {
        Screen screen = new Screen();
        screen.setName("Home");
        //home page
        NSObject homeObject = nsObjectHashMap.get("Home");
        // toJavaObject turns the Home array into an Object[] whose entries are HashMaps, one per
        // element, in plist order.
        Object[] homeObjects = (Object[]) homeObject.toJavaObject();
        for (Object aHomeObject : homeObjects) {
            ScreenElement screenElement = new ScreenElement();
            HashMap map = (HashMap) aHomeObject;
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                String value = map.get(key).toString();
                Log.i("VALUE", "Key=" + key + " Value: " + value);
                if (key.equalsIgnoreCase("icon")) {
                    screenElement.setIcon(value); //url to image
                } else if (key.equalsIgnoreCase("title")) {
                    screenElement.setTitle(value);
                } else if (key.equalsIgnoreCase("type")) {
                    screenElement.setType(value);
                } else if (key.equalsIgnoreCase("plist") || key.equalsIgnoreCase("url")) {
                    screenElement.setTypeExtra(value);
                } else if (key.equalsIgnoreCase("protectedpage")) {
                    screenElement.setProtected(value.equalsIgnoreCase("Y"));
                } else if (key.equalsIgnoreCase("custom")) {
                    screenElement.setCustomProperty(value);
                } else if (key.equalsIgnoreCase("counter")) {
                    screenElement.setCounter(value);
                }
            }
            screen.addScreenElement(screenElement);
        }

        //homepage banner
        if (nsObjectHashMap.containsKey("Banner")) {
            NSObject nsObject = nsObjectHashMap.get("Banner");
            Object[] banners = (Object[]) nsObject.toJavaObject();
            // Banner needs at least four entries, and index 1 is not read. A shorter array throws,
            // and getScreen then returns null.
            String bannerUrl = banners[0].toString();
            String forgotPasswordUrl = banners[2].toString();
            String loginUrl = banners[3].toString();
            screen.setBannerUrl(bannerUrl);
            screen.setForgotPasswordUrl(forgotPasswordUrl);
            screen.setLoginUrl(loginUrl);
        }

        //settings
        if (nsObjectHashMap.containsKey("Settings")) {
            NSObject nsObject = nsObjectHashMap.get("Settings");
            // Settings holds the error text, login page and app type in its first three slots,
            // with font colour and icon set optional at indices 3 and 4.
            Object[] settings = (Object[]) nsObject.toJavaObject();
            String errorMsg = settings[0].toString();
            String loginPage = settings[1].toString();
            String appType = settings[2].toString();

            screen.setIncorrectText(errorMsg);
            screen.setLoginPage(loginPage);
            screen.setAppType(appType);
            if (settings.length > 3) {
                screen.setFontColor(settings[3].toString());
            }
            if (settings.length > 4) {
                screen.setIconSet(settings[4].toString());
            }
        }

        return screen;
    }

    public boolean fileExists(String menuFileName) {
        // Checks the same path that saveFile writes and getFileLocation reads.
        String downloadLocation = getRootFolder() + File.separator + menuFileName;
        File file = new File(downloadLocation);
        return file.exists();
    }
}
