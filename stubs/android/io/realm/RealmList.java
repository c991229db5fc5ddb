// Stand-in for Realm Java (see Realm.java): a list of stored objects, held by a stored object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
