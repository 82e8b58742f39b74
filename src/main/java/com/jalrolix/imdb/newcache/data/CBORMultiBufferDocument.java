/*
 * Document whose keys are CBORPath and whose cells are CBORCell. Naming both type arguments here
 * lets the base constructor's reflective lookup succeed.
 */
package com.jalrolix.imdb.newcache.data;

import com.jalrolix.imdb.newcache.querylanguage.CBORPath;

public class CBORMultiBufferDocument extends MultiBufferDocument<CBORPath, CBORCell> {
    public CBORMultiBufferDocument(Class<CBORPath> cborPathClass, Class<CBORCell> cborCellClass) {
        super(cborPathClass, cborCellClass);
    }
}
