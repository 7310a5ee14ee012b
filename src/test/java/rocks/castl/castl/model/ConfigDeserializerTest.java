/*
 * Checks that each plugin config class is read by the client's Gson from the array string of an
 * action's arguments. Each test parses positional arrays into a config, checks its getters, and
 * checks that a missing required slot or field makes reading throw a RuntimeException.
 * MediaViewerConfig also picks its subclass from the key of its options object, and yields null
 * for an unknown key.
 */
package rocks.castl.castl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.model.config.AlertConfig;
import rocks.castl.castl.model.config.ConfirmConfig;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.EditMediaAssetConfig;
import rocks.castl.castl.model.config.MediaViewerConfig;
import rocks.castl.castl.model.config.MediaViewerConfigItems;
import rocks.castl.castl.model.config.UploadConfig;
import rocks.castl.castl.model.config.UploadTaskConfig;
import rocks.castl.castl.restclient.CastlRestClient;

/**
 * The plugin hands each action's JSON arguments to the client's Gson as args.toString().
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDeserializerTest {

    /**
     * Passes the string through org.json's JSONArray first, so Gson sees the same text the
     * plugin's args.toString() produces.
     */
    private static <T> T read(String args, Class<T> type) throws Exception {
        Gson gson = CastlRestClient.getGson();
        return gson.fromJson(new JSONArray(args).toString(), type);
    }

    @Test
    public void dialogsReadTitleMessageAndButtons() throws Exception {
        AlertConfig alert = read("[\"Title\",\"Message\"]", AlertConfig.class);
        assertEquals("Title", alert.getTitle());
        assertEquals("Message", alert.getMessage());

        ConfirmConfig confirm = read("[\"T\",\"M\",{\"confirmText\":\"Yes\",\"cancelText\":\"No\"}]", ConfirmConfig.class);
        assertEquals("Yes", confirm.getConfirmText());
        assertEquals("No", confirm.getCancelText());

        // A lone title slot, or a confirm without cancelText, must fail rather than leave fields
        // null.
        assertThrows(RuntimeException.class, () -> read("[\"T\"]", AlertConfig.class));
        assertThrows(RuntimeException.class, () -> read("[\"T\",\"M\",{\"confirmText\":\"Yes\"}]", ConfirmConfig.class));
    }

    @Test
    public void actionSheetKeepsTheOrderOfItsActions() throws Exception {
        ActionSheetConfig config = read("[[{\"id\":\"edit\",\"title\":\"Edit\"},{\"id\":\"delete\",\"title\":\"Delete\"}]]", ActionSheetConfig.class);
        assertEquals(2, config.getActions().size());
        assertEquals("delete", config.getActions().get(1).getId());
        assertEquals("Edit", config.getActions().get(0).getTitle());

        // An action without an id is refused.
        assertThrows(RuntimeException.class, () -> read("[[{\"title\":\"Edit\"}]]", ActionSheetConfig.class));
    }

    @Test
    public void mediaConfigsPickTheirForm() throws Exception {
        assertEquals("content://media/1", read("[\"content://media/1\"]", EditMediaAssetConfig.class).getIdentifier());

        // The mediaItems key selects MediaViewerConfigItems. The uuid comes from the first array
        // slot, and the item ids come from items.
        MediaViewerConfig items = read("[\"uuid-1\",{\"mediaItems\":{\"items\":[{\"id\":7}]}}]", MediaViewerConfig.class);
        assertTrue(items instanceof MediaViewerConfigItems);
        assertEquals("uuid-1", items.getUuid());
        assertEquals(7, ((MediaViewerConfigItems) items).getItems().get(0).getId());

        // An unrecognised options key gives null instead of an exception.
        assertNull(read("[\"uuid-1\",{\"unknown\":{}}]", MediaViewerConfig.class));
    }

    @Test
    public void uploadsReadSourceTargetAndExtraData() throws Exception {
        UploadConfig upload = read("[\"file:///a.jpg\",\"/upload\",{\"type\":\"image\",\"n\":1}]", UploadConfig.class);
        assertEquals("file:///a.jpg", upload.getIdentifier());
        assertEquals("/upload", upload.getTargetUrl());
        // Extra data values come back as strings, so the number 1 reads as "1". With no third slot
        // the map is null, not empty.
        assertEquals("1", upload.getAdditionalData().get("n"));
        assertNull(read("[\"file:///a.jpg\",\"/upload\"]", UploadConfig.class).getAdditionalData());

        assertEquals("task-1", read("[\"task-1\"]", UploadTaskConfig.class).getId());
        assertThrows(RuntimeException.class, () -> read("[]", UploadTaskConfig.class));
    }

    @Test
    public void detailsPageOptionsOverrideTheArraySlots() throws Exception {
        // The options object overrides the array: url "/y" beats the second slot "/x", and title
        // exists only in the options. Without an options object, reading fails.
        DetailsPageConfig config = read("[\"a\",\"/x\",{\"url\":\"/y\",\"title\":\"Friends\"}]", DetailsPageConfig.class);
        assertEquals("a", config.getUuid());
        assertEquals("/y", config.getUrl());
        assertEquals("Friends", config.getTitle());

        assertThrows(RuntimeException.class, () -> read("[\"a\",\"/x\"]", DetailsPageConfig.class));
    }
}
