package br.com.aldetra.tv.core

data class CategoryContext(
    val categoryId: String?,
    val categoryName: String?,
    val scope: CategoryScope = CategoryScope.UNKNOWN,
    val declaredCountry: String? = null,
    val regionalFamily: String? = null,
) {
    val name: String? get() = categoryName
    val family: String? get() = regionalFamily
    val countryCode: String? get() = declaredCountry

    /** Adult, 24-hour and dynamic categories keep their channels as they are, outside the catalogue. */
    val blocksAutomaticCatalog: Boolean
        get() = scope == CategoryScope.ADULT || scope == CategoryScope.THEMED_24H || scope == CategoryScope.DYNAMIC
}
