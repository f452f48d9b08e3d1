package app.tiles;

/**
 * A TileSource failure; the message is one of the Messages.ERR_* texts.
 */
public class TileException extends Exception
{
	public TileException(String message)
	{
		// getMessage returns this text unchanged.
		super(message);
	}
}
