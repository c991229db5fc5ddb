// Stand-in for Realm Java (see Realm.java): the result list of a query; the project only names
// the type.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults() {
    }
}
