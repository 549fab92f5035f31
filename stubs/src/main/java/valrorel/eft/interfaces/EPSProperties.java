package valrorel.eft.interfaces;

import java.util.Properties;

/**
 * Stand-in for the EFT host's API: the settings the host hands to a core.
 */
public class EPSProperties extends Properties {
}
