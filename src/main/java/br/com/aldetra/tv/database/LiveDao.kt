package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LiveDao {
    // Raw channels and categories as the provider lists them.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(items: List<RawLiveChannelEntity>)

    @Query("SELECT * FROM raw_live_channels WHERE serverId=:serverId AND isRemoved=0 ORDER BY id")
    suspend fun rawNow(serverId: String): List<RawLiveChannelEntity>

    @Query("SELECT * FROM raw_live_channels WHERE id=:id")
    suspend fun rawById(id: Long): RawLiveChannelEntity?

    @Query("SELECT COUNT(*) FROM raw_live_channels WHERE serverId=:serverId AND isRemoved=0")
    suspend fun rawCount(serverId: String): Int

    @Query("SELECT DISTINCT epgChannelId FROM raw_live_channels WHERE serverId=:serverId AND epgChannelId IS NOT NULL")
    suspend fun rawEpgIds(serverId: String): List<String?>

    @Query("DELETE FROM raw_live_channels WHERE serverId=:serverId")
    suspend fun deleteServerRaw(serverId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(items: List<RawLiveCategoryEntity>)

    @Query("SELECT * FROM raw_live_categories WHERE serverId=:serverId ORDER BY name")
    fun categories(serverId: String): Flow<List<RawLiveCategoryEntity>>

    @Query("SELECT * FROM raw_live_categories WHERE serverId=:serverId ORDER BY name")
    suspend fun categoriesNow(serverId: String): List<RawLiveCategoryEntity>

    @Query("DELETE FROM raw_live_categories WHERE serverId=:serverId")
    suspend fun deleteServerCategories(serverId: String)

    // Logical channels.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLogical(items: List<CanonicalChannelEntity>)

    @Query("SELECT * FROM canonical_channels WHERE serverId=:serverId ORDER BY sortOrder")
    fun logical(serverId: String): Flow<List<CanonicalChannelEntity>>

    @Query("SELECT * FROM canonical_channels WHERE serverId=:serverId ORDER BY sortOrder")
    suspend fun logicalNow(serverId: String): List<CanonicalChannelEntity>

    @Query("SELECT * FROM canonical_channels WHERE id=:id")
    suspend fun logicalById(id: String): CanonicalChannelEntity?

    @Query("SELECT id FROM canonical_channels WHERE serverId=:serverId")
    suspend fun logicalIds(serverId: String): List<String>

    @Query("SELECT COUNT(*) FROM canonical_channels WHERE serverId=:serverId")
    suspend fun logicalCount(serverId: String): Int

    @Query("SELECT * FROM canonical_channels WHERE serverId=:serverId AND (displayName LIKE '%' || :query || '%' OR canonicalKey LIKE '%' || :query || '%') ORDER BY sortOrder LIMIT :limit")
    suspend fun searchLogical(serverId: String, query: String, limit: Int = 60): List<CanonicalChannelEntity>

    @Query("DELETE FROM canonical_channels WHERE id=:id")
    suspend fun deleteLogical(id: String)

    @Query("DELETE FROM canonical_channels WHERE serverId=:serverId AND id IN (:ids)")
    suspend fun deleteLogicalByIds(serverId: String, ids: List<String>)

    @Query("DELETE FROM canonical_channels WHERE serverId=:serverId")
    suspend fun deleteServerLogical(serverId: String)

    // Mappings from raw identities to canonical keys.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMapping(item: ChannelMappingEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMappings(items: List<ChannelMappingEntity>)

    @Query("SELECT * FROM channel_mappings WHERE serverId=:serverId ORDER BY id")
    suspend fun mappings(serverId: String): List<ChannelMappingEntity>

    @Query("DELETE FROM channel_mappings WHERE serverId=:serverId AND source!=:manualSource")
    suspend fun deleteNonManualMappings(serverId: String, manualSource: String)

    @Query("DELETE FROM channel_mappings WHERE serverId=:serverId")
    suspend fun deleteServerMappings(serverId: String)

    // Variants (streams) of logical channels.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariants(items: List<ChannelVariantEntity>)

    @Update
    suspend fun updateVariant(item: ChannelVariantEntity)

    @Query("SELECT * FROM channel_variants WHERE logicalChannelId=:logicalId ORDER BY manualPriority DESC, id")
    fun variants(logicalId: String): Flow<List<ChannelVariantEntity>>

    @Query("SELECT * FROM channel_variants WHERE logicalChannelId=:logicalId ORDER BY manualPriority DESC, id")
    suspend fun variantsNow(logicalId: String): List<ChannelVariantEntity>

    @Query("SELECT * FROM channel_variants WHERE serverId=:serverId ORDER BY id")
    suspend fun variantsForServer(serverId: String): List<ChannelVariantEntity>

    @Query("SELECT * FROM channel_variants WHERE id=:id")
    suspend fun variantById(id: Long): ChannelVariantEntity?

    @Query("UPDATE channel_variants SET logicalChannelId=:logicalId WHERE id=:variantId")
    suspend fun moveVariant(variantId: Long, logicalId: String)

    @Query("DELETE FROM channel_variants WHERE serverId=:serverId AND id IN (:ids)")
    suspend fun deleteVariantsByIds(serverId: String, ids: List<Long>)

    @Query("DELETE FROM channel_variants WHERE serverId=:serverId")
    suspend fun deleteServerVariants(serverId: String)

    // Per-profile channel customizations.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomization(item: ChannelCustomizationEntity)

    @Query("SELECT * FROM channel_customizations WHERE profileId=:profileId AND logicalChannelId=:logicalId LIMIT 1")
    suspend fun customization(profileId: String, logicalId: String): ChannelCustomizationEntity?

    @Query("SELECT * FROM channel_customizations WHERE profileId=:profileId")
    fun customizations(profileId: String): Flow<List<ChannelCustomizationEntity>>

    @Query("SELECT * FROM channel_customizations WHERE profileId=:profileId")
    suspend fun customizationsNow(profileId: String): List<ChannelCustomizationEntity>

    @Query("DELETE FROM channel_customizations WHERE profileId=:profileId")
    suspend fun clearCustomizations(profileId: String)

    @Query("DELETE FROM channel_customizations WHERE logicalChannelId LIKE :prefix || '%'")
    suspend fun deleteChannelCustomizationsByPrefix(prefix: String)

    // Per-server category customizations.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategoryCustomization(item: CategoryCustomizationEntity)

    @Query("SELECT * FROM category_customizations WHERE serverId=:serverId ORDER BY sortOrder")
    fun categoryCustomizations(serverId: String): Flow<List<CategoryCustomizationEntity>>

    @Query("SELECT * FROM category_customizations WHERE serverId=:serverId ORDER BY sortOrder")
    suspend fun categoryCustomizationsNow(serverId: String): List<CategoryCustomizationEntity>

    @Query("DELETE FROM category_customizations WHERE serverId=:serverId")
    suspend fun deleteServerCategoryCustomizations(serverId: String)

    // User categories and their channels.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomCategory(item: CustomCategoryEntity)

    @Query("SELECT * FROM custom_categories WHERE profileId=:profileId ORDER BY sortOrder, name")
    fun customCategories(profileId: String): Flow<List<CustomCategoryEntity>>

    @Query("SELECT * FROM custom_categories WHERE profileId=:profileId ORDER BY sortOrder, name")
    suspend fun customCategoriesNow(profileId: String): List<CustomCategoryEntity>

    @Query("DELETE FROM custom_categories WHERE id=:id")
    suspend fun deleteCustomCategory(id: String)

    @Query("DELETE FROM custom_categories WHERE profileId=:profileId")
    suspend fun clearCustomCategories(profileId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembership(item: CategoryMembershipEntity)

    @Query("SELECT logicalChannelId FROM category_memberships WHERE categoryId=:categoryId ORDER BY sortOrder")
    suspend fun membershipIds(categoryId: String): List<String>

    @Query("SELECT logicalChannelId FROM category_memberships WHERE categoryId=:categoryId ORDER BY sortOrder")
    fun membershipIdsFlow(categoryId: String): Flow<List<String>>

    @Query("DELETE FROM category_memberships WHERE categoryId=:categoryId")
    suspend fun clearMembershipsForCategory(categoryId: String)

    @Query("DELETE FROM category_memberships WHERE categoryId IN (SELECT id FROM custom_categories WHERE profileId=:profileId)")
    suspend fun clearMemberships(profileId: String)

    @Query("DELETE FROM category_memberships WHERE logicalChannelId LIKE :prefix || '%'")
    suspend fun deleteMembershipsByLogicalPrefix(prefix: String)

    // My TV: virtual channels of a profile and their logical sources.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMyTvChannels(items: List<MyTvChannelEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMyTvSources(items: List<MyTvSourceEntity>)

    @Query("SELECT * FROM my_tv_channels WHERE profileId=:profileId AND serverId=:serverId ORDER BY sortOrder")
    fun myTvChannels(profileId: String, serverId: String): Flow<List<MyTvChannelEntity>>

    @Query("SELECT * FROM my_tv_channels WHERE profileId=:profileId AND serverId=:serverId ORDER BY sortOrder")
    suspend fun myTvChannelsNow(profileId: String, serverId: String): List<MyTvChannelEntity>

    @Query("SELECT * FROM my_tv_channels WHERE id=:id")
    suspend fun myTvChannelById(id: String): MyTvChannelEntity?

    @Query("SELECT DISTINCT s.logicalChannelId FROM my_tv_sources s JOIN my_tv_channels c ON c.id=s.virtualChannelId WHERE c.profileId=:profileId AND c.serverId=:serverId")
    fun myTvSourceLogicalIdsFlow(profileId: String, serverId: String): Flow<List<String>>

    @Query("SELECT v.* FROM channel_variants v JOIN my_tv_sources s ON s.logicalChannelId=v.logicalChannelId WHERE s.virtualChannelId=:virtualId ORDER BY s.sourcePriority DESC, v.manualPriority DESC, v.id")
    fun myTvVariants(virtualId: String): Flow<List<ChannelVariantEntity>>

    @Query("SELECT v.* FROM channel_variants v JOIN my_tv_sources s ON s.logicalChannelId=v.logicalChannelId WHERE s.virtualChannelId=:virtualId ORDER BY s.sourcePriority DESC, v.manualPriority DESC, v.id")
    suspend fun myTvVariantsNow(virtualId: String): List<ChannelVariantEntity>

    @Query("DELETE FROM my_tv_channels WHERE profileId=:profileId AND serverId=:serverId")
    suspend fun clearMyTvChannels(profileId: String, serverId: String)

    @Query("DELETE FROM my_tv_sources WHERE virtualChannelId IN (SELECT id FROM my_tv_channels WHERE profileId=:profileId AND serverId=:serverId)")
    suspend fun clearMyTvSources(profileId: String, serverId: String)

    @Query("DELETE FROM my_tv_channels WHERE serverId=:serverId")
    suspend fun deleteMyTvChannelsForServer(serverId: String)

    @Query("DELETE FROM my_tv_sources WHERE virtualChannelId IN (SELECT id FROM my_tv_channels WHERE serverId=:serverId)")
    suspend fun deleteMyTvSourcesForServer(serverId: String)
}
