package com.quatavan.db.entity;

/**
 * Declares no fields; it is separate from the com.quatavan.offline.Entity.House class that
 * DatabaseHelper persists.
 */
public class House { }
