package com.star.dima.Model;

/**
 * A TV show found by home's search panel.
 */
public class MovieHomeModel extends MovieModel {
}
