/*
 * Checks a license file at startup and stops the JVM if the check fails. The constructor reads the
 * public keystore path, alias and password from a classpath properties file. vertify first
 * installs the license file, then verifies it, each time through a new LicenseManager built from
 * the same parameters. Install has to come first because the manager keeps the installed license
 * in the user preferences node that verify reads. Every failure prints a message and calls
 * System.exit(0), so vertify returns to its caller only on success.
 */
package com.ai.ipu.push.server.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

public class LicenseVertify
{
    private String pubAlias;
    private String keyStorePwd;
    private String pubPath;
    private String onlyKey;
    private String licPath;
    /**
     * A classpath resource path, resolved from the classpath root because it starts with a slash.
     */
    private String confPath = "/ipu/ipu_vertify.conf";
    public LicenseVertify(String licPath, String onlyKey)
    {
        this.licPath = licPath;
        this.onlyKey = onlyKey;
        // Runs in the constructor so the keystore fields are set before initLicenseParams uses
        // them.
        readConf();
    }
    
    public void readConf()
    {
        Properties prop = new Properties();
        InputStream in = this.getClass().getResourceAsStream(confPath);  
        try
        {
            //从类路径下读取属性文件  
            prop.load(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // If a key is missing from the properties file, the matching field is left null.
        pubAlias = prop.getProperty("public.alias");
        keyStorePwd = prop.getProperty("key.store.pwd");
        pubPath = prop.getProperty("public.store.path");
    }
    
    public void vertify()
    {
        // install exits the JVM itself on failure, so the verify below runs only after a
        // successful install.
        install();
	    try
	    {
	        LicenseManager licenseManager = new LicenseManager(this.initLicenseParams());
	        //vertify
	        licenseManager.verify();
	        System.out.println("验证证书成功!");
	    }
	    catch (LicenseContentException ex)
	    {
	        System.out.println("证书已经过期!");
	        System.exit(0);
	    }
	    catch (Exception e)
	    {
	        System.out.println("验证证书失败!");
	        System.exit(0);
	    }
    }
    
    private void install()
    {
        try
        {
            LicenseManager licenseManager = new LicenseManager(this.initLicenseParams());
            licenseManager.install(new File(licPath));
        }
        catch(Exception e)
        {
            // The exception text is appended only when it mentions the licensing subject, which
            // the manager compares with onlyKey.
            if(e.getMessage() != null && e.getMessage().contains("Invalid licensing subject"))
            {
                System.out.println("非法的证书~，请联系ipu:" + e.getMessage());
            }
            else
            {
                System.out.println("非法的证书~，请联系ipu");
            }
            System.exit(0);
        }
    }
    /**
     * 初始化证书校验参数
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private LicenseParam initLicenseParams()
    {
        Class<LicenseVertify> clazz  = (Class<LicenseVertify>) LicenseVertify.class;
        Preferences pre = Preferences.userNodeForPackage(clazz);

        CipherParam cipherParam = new DefaultCipherParam(keyStorePwd);

        // The keystore is loaded as a resource relative to this class; no key password is passed
        // because only the public alias is read.
        KeyStoreParam pubStoreParam = new DefaultKeyStoreParam(clazz, pubPath, pubAlias, keyStorePwd, null);

        // onlyKey is the subject the license must carry, and pre is the preferences node where
        // install stores the license and verify later finds it.
        LicenseParam licenseParam = new DefaultLicenseParam(onlyKey, pre, pubStoreParam, cipherParam);

        return licenseParam;
    }
}
