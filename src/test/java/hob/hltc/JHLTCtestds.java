package hob.hltc;

import java.util.Hashtable;

/** Test helper: the RDP display handler, loaded by EMU=TEST, that does not connect on configure. */
public class JHLTCtestds extends JHLTCrdpds
{
	public boolean configure(Hashtable params)
	{
		return true;
	}
}
