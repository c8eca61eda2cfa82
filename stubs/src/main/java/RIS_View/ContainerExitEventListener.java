// Stand-in for the map viewer host's exit listener (package RIS_View).
package RIS_View;

import java.util.EventObject;

public interface ContainerExitEventListener
{
	public void OnContainerExit(EventObject evt);
}
