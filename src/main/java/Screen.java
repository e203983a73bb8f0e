/**
 * A screen held by SceneManager: entered when it becomes the active one, exited when another
 * takes over, and looked up by its title.
 */
public interface Screen
{
	void enter();

	void exit();

	String getTitle();
}
