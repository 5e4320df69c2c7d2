/*
 * Supplies launch settings as a table looked up by the given setting names.
 */
package unnamed;

import java.util.Hashtable;

public interface SettingsSource{
    
    
    public Hashtable readSettings(String[] names);
}
