package ti.dfusionmobile;

/**
 * Lets the camera ask the renderer for a frame when a preview frame arrives.
 */
public interface tiIntfNotificatorForRenderRequest {
	/**
	 * tiCamera calls this after each preview frame has been stored.
	 */
	public void requestRender();
}
