/*
 * Catalog category whose snake_case fields are the JSON keys Gson maps.
 */
package com.belbenix.p2pvip.data

data class Category(val category_id: String, val category_name: String, val parent_id: Int)
