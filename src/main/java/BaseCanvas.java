/*
 * Declares an empty abstract base canvas built on Nokia's FullCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

abstract class BaseCanvas extends FullCanvas
{
}
