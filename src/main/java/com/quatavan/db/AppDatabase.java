/*
 * Eagerly built singleton; getInstance returns the one instance created when the class loads.
 */
package com.quatavan.db;

public class AppDatabase {
    private static AbstractAppDatabase db;

    private static AppDatabase instance = new AppDatabase();
    private AppDatabase(){

    }

    public static AppDatabase getInstance(){
        return instance;
    }

}
