/*
 * Builds a version string once, when the class loads, from the Version and Build attributes of the
 * manifest in the jar that holds this class, and main prints it.
 */
package valrorel.eft.worldpay;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version
{
  private static final EPSLogger log = EPSLogger.getEPSLogger(WorldPayCore.class);

  public static final String BUILD_VERSION;

  // read the version and build number from the manifest of the jar holding this class
  static
  {
    String versionNo = "undetermined";
    String buildNo = "";

    try
    {
      ProtectionDomain protectionDomain = Version.class.getProtectionDomain();
      CodeSource codeSource = protectionDomain.getCodeSource();
      URL location = codeSource.getLocation();
      Manifest manifest;
      // Both streams are closed even when reading the manifest fails.
      try (InputStream inputStream = location.openStream();
          JarInputStream jarInputStream = new JarInputStream(inputStream))
      {
        manifest = jarInputStream.getManifest();
      }

      // A jar without a manifest keeps the defaults, and a manifest missing either attribute puts
      // the text "null" in its place.
      if (manifest != null)
      {
        buildNo = manifest.getMainAttributes().getValue("Build");
        versionNo = manifest.getMainAttributes().getValue("Version");
      }
    }
    catch (IOException e)
    {
      log.error("Failed to get version.", e);
    }
    finally
    {
      // Assigning in finally gives the final field its value on every path, so Version 2.1 with
      // Build 37 reads "2.1 37".
      BUILD_VERSION = versionNo + " " + buildNo;
    }
  }

  public static void main(String... args)
  {
    System.out.println(BUILD_VERSION);
  }

  private Version()
  {
  }
}
