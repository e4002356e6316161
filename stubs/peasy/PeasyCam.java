// Stand-in for the PeasyCam camera library, which no registry here serves. The sketch only
// declares a PeasyCam field and calls nothing on it, so this class is empty.
package peasy;

public class PeasyCam {
}
