/*
 * Keeps one scope's entities in a map by id, each entry with a fetching flag, last access, update
 * and patch timestamps, and JSON data. reduce ignores actions whose scope differs, then hands each
 * entity action kind to its own method. Each of these copies the map and rebuilds only the ids
 * listed in the action. Fields an action doesn't set are carried over from the old entry,
 * defaulting to false, 0 and null when the id is new.
 */
package rocks.castl.castl.store.reducer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import redux.api.Reducer;

import rocks.castl.castl.store.action.EntityAccessAction;
import rocks.castl.castl.store.action.EntityAction;
import rocks.castl.castl.store.action.EntityFetchAction;
import rocks.castl.castl.store.action.EntityPatchAction;
import rocks.castl.castl.store.action.EntityRemoveAction;
import rocks.castl.castl.store.action.EntityUpdateAction;
import rocks.castl.castl.store.state.EntityDataState;
import rocks.castl.castl.store.state.EntityState;

public class EntityReducer implements Reducer<EntityState> {

    /**
     * Fixed per instance; reduce compares it with each action's scope, so several instances can
     * receive the same action stream and each handles only its own scope.
     */
    private String scope;

    public EntityReducer(String scope) {
        this.scope = scope;
    }

    /**
     * Sets the action timestamp as the last access time of each listed id, creating an entry with
     * no data for unknown ids; the flag, data and other timestamps are kept.
     */
    private EntityState reduceAccess(EntityState state, EntityAccessAction entityAccessAction) {
        HashMap<String, EntityDataState> newItems = new HashMap<String, EntityDataState>(state.getById());

        for (EntityAccessAction.EntityAccessActionData entityAccessActionData : entityAccessAction.getEntities()) {
            EntityDataState oldEntity = state.getById().get(entityAccessActionData.getId());

            EntityDataState newEntity = new EntityDataState(
                    entityAccessActionData.getId(),
                    oldEntity != null && oldEntity.isFetching(),
                    entityAccessAction.getTimestamp(),
                    oldEntity != null ? oldEntity.getLastUpdate() : 0L,
                    oldEntity != null ? oldEntity.getLastPatch() : 0L,
                    oldEntity != null ? oldEntity.getData() : null
            );

            newItems.put(entityAccessActionData.getId(), newEntity);
        }

        return new EntityState(newItems);
    }

    /**
     * Sets each listed entity's fetching flag from the action and keeps everything else, creating
     * a data-less entry for unknown ids.
     */
    private EntityState reduceFetch(EntityState state, EntityFetchAction entityFetchAction) {
        HashMap<String, EntityDataState> newItems = new HashMap<String, EntityDataState>(state.getById());

        for (EntityFetchAction.EntityFetchActionData entityFetchActionData : entityFetchAction.getEntities()) {
            EntityDataState oldEntity = state.getById().get(entityFetchActionData.getId());

            EntityDataState newEntity = new EntityDataState(
                    entityFetchActionData.getId(),
                    entityFetchActionData.isFetching(),
                    oldEntity != null ? oldEntity.getLastAccess() : 0L,
                    oldEntity != null ? oldEntity.getLastUpdate() : 0L,
                    oldEntity != null ? oldEntity.getLastPatch() : 0L,
                    oldEntity != null ? oldEntity.getData() : null
            );

            newItems.put(entityFetchActionData.getId(), newEntity);
        }

        return new EntityState(newItems);
    }

    private EntityState reducePatch(EntityState state, EntityPatchAction entityPatchAction) {
        HashMap<String, EntityDataState> newItems = new HashMap<String, EntityDataState>(state.getById());

        for (EntityPatchAction.EntityPatchActionData entityPatchActionData : entityPatchAction.getEntities()) {
            EntityDataState oldEntity = state.getById().get(entityPatchActionData.getId());

            // Patches apply only to existing entities that already have data; a patch for an
            // unknown or data-less entity is dropped rather than creating one.
            if (oldEntity == null || oldEntity.getData() == null || entityPatchActionData.getData() == null) {
                continue;
            }

            // A new JsonObject is filled so the stored one is not changed in place. Patch keys are
            // added after the old ones and replace them, so old {a:1,b:2} patched with {b:3} gives
            // {a:1,b:3}. Nested objects are not merged, so a patch of {b:{x:1}} replaces the whole
            // b. Only lastPatch moves.
            JsonObject newData = new JsonObject();

            for (Map.Entry<String, JsonElement> entry : oldEntity.getData().entrySet()) {
                newData.add(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, JsonElement> entry : entityPatchActionData.getData().entrySet()) {
                newData.add(entry.getKey(), entry.getValue());
            }

            EntityDataState newEntity = new EntityDataState(
                    entityPatchActionData.getId(),
                    oldEntity.isFetching(),
                    oldEntity.getLastAccess(),
                    oldEntity.getLastUpdate(),
                    entityPatchAction.getTimestamp(),
                    newData
            );

            newItems.put(entityPatchActionData.getId(), newEntity);
        }

        return new EntityState(newItems);
    }

    /**
     * Ids that are not in the map are ignored.
     */
    private EntityState reduceRemove(EntityState state, EntityRemoveAction entityRemoveAction) {
        HashMap<String, EntityDataState> newItems = new HashMap<String, EntityDataState>(state.getById());

        for (EntityRemoveAction.EntityRemoveActionData entityRemoveActionData : entityRemoveAction.getEntities()) {
            newItems.remove(entityRemoveActionData.getId());
        }

        return new EntityState(newItems);
    }

    /**
     * Replaces data outright, even for an unknown id, and sets both lastUpdate and lastPatch to
     * the action timestamp, while keeping the fetching flag and last access.
     */
    private EntityState reduceUpdate(EntityState state, EntityUpdateAction entityUpdateAction) {
        HashMap<String, EntityDataState> newItems = new HashMap<String, EntityDataState>(state.getById());

        for (EntityUpdateAction.EntityUpdateActionData entityUpdateActionData : entityUpdateAction.getEntities()) {
            EntityDataState oldEntity = state.getById().get(entityUpdateActionData.getId());

            EntityDataState newEntity = new EntityDataState(
                    entityUpdateActionData.getId(),
                    oldEntity != null && oldEntity.isFetching(),
                    oldEntity != null ? oldEntity.getLastAccess() : 0L,
                    entityUpdateAction.getTimestamp(),
                    entityUpdateAction.getTimestamp(),
                    entityUpdateActionData.getData()
            );

            newItems.put(entityUpdateActionData.getId(), newEntity);
        }

        return new EntityState(newItems);
    }

    @Override
    public EntityState reduce(EntityState state, Object action) {
        // scope.equals(...) tolerates an action whose scope is null; such actions are ignored.
        if (!(action instanceof EntityAction) || !scope.equals(((EntityAction) action).getScope())) {
            return state;
        }

        // The first matching subtype wins, so check order would matter only for an action class
        // that extends more than one of these types.
        if (action instanceof EntityFetchAction) {
            return reduceFetch(state, (EntityFetchAction) action);
        }

        if (action instanceof EntityAccessAction) {
            return reduceAccess(state, (EntityAccessAction) action);
        }

        if (action instanceof EntityUpdateAction) {
            return reduceUpdate(state, (EntityUpdateAction) action);
        }

        if (action instanceof EntityPatchAction) {
            return reducePatch(state, (EntityPatchAction) action);
        }

        if (action instanceof EntityRemoveAction) {
            return reduceRemove(state, (EntityRemoveAction) action);
        }

        return state;
    }

}
