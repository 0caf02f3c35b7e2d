/*
 * Turns a Scala sequence of sequences into a Java list of lists; each inner sequence is copied
 * into a new ArrayList, so the result can be changed.
 */
package com.torrotro.xlplatform.utils;

import java.util.ArrayList;
import java.util.List;

import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

public class Implicits {

    public static <T> List<List<T>> listOfListToJavaListOfList(Seq<? extends Seq<T>> lists) {
        List<List<T>> result = new ArrayList<>();
        for (Seq<T> list : CollectionConverters.asJava(lists)) {
            result.add(new ArrayList<>(CollectionConverters.asJava(list)));
        }
        return result;
    }
}
