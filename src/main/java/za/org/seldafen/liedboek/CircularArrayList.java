/*
 * An ArrayList whose get wraps any index into range.
 */
package za.org.seldafen.liedboek;

import java.util.ArrayList;

public class CircularArrayList<E> extends ArrayList<E> {

    @Override
    public E get(int i) {

        // For size 5, get(-1) gives -1, shifted to 4; get(7) gives 2. On an empty list, the %
        // throws ArithmeticException.
        int modulo = i % this.size();
        if (modulo < 0) {
            modulo += this.size();
        }
        return super.get(modulo);
    }
}
