/*
 * Supplies a list of friends and narrows it by name. provideFullDataSet returns either every
 * friend or only online ones from the contact module, depending on the availability last passed to
 * setAvailabilityQuery. provideFilteredDataSet keeps the friends whose names match the query. A
 * friend matches when every whitespace-separated query token is a prefix of some token of the
 * lowercased first or last name, in any order.
 */
package com.lanvino.common.uireusable.dataprovider;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Data provider for list of genband contacts (friends). It starts with already loaded list and is able
 * to apply additional names filter.
 */
public class FriendPickerProvider extends AbstractFilterableListDataProvider<GenbandFriendDataObject>{

    /**
     * Defaults to All, so the full list is shown until setAvailabilityQuery picks another mode;
     * any mode other than All yields only online friends.
     */
    private BuddyAvailability mAvailability = BuddyAvailability.All;

    @Override
    protected List<GenbandFriendDataObject> provideFullDataSet() {
        if (mAvailability == BuddyAvailability.All) {
            return showAllFriends();
        }
        return showOnlineFriends();
    }

    @Override
    protected List<GenbandFriendDataObject> provideFilteredDataSet(List<GenbandFriendDataObject> fullDataSet, String query){
        List<GenbandFriendDataObject> filteredDataSet = new ArrayList<GenbandFriendDataObject>();
        for(GenbandFriendDataObject genbandFriend : fullDataSet){
            if(isMachingQuery(genbandFriend, query)){
                filteredDataSet.add(genbandFriend);
            }
        }
        return filteredDataSet;
    }

    /**
     * For "John Smith", the query "sm jo" matches because "sm" prefixes "smith" and "jo" prefixes
     * "john", while "jon" fails because no name token starts with it.
     */
    private boolean isMachingQuery(GenbandFriendDataObject friend, String query){
        List<String> nameTokens = getNameTokens(friend);
        List<String> queryTokens = getQueryTokens(query);
        for(String queryToken : queryTokens){
            boolean foundMatch = false;
            for(String nameToken : nameTokens){
                if(nameToken.startsWith(queryToken)){
                    foundMatch = true;
                    break;
                }
            }
            if(!foundMatch){
                return false;
            }
        }
        return true;
    }

    private List<String> getNameTokens(GenbandFriendDataObject friend){
        String[] firstNamesArray = friend.getFirstName().toLowerCase().split("\\s+");
        String[] lastNamesArray = friend.getLastName().toLowerCase().split("\\s+");
        List<String> nameTokens = new ArrayList<String>();
        nameTokens.addAll(Arrays.asList(firstNamesArray));
        nameTokens.addAll(Arrays.asList(lastNamesArray));
        return nameTokens;
    }

    private List<String> getQueryTokens(String query){
        // A query with leading whitespace yields an empty first token, which startsWith accepts
        // for any name token, so that token never blocks a match.
        String[] queryTokensTable = query.toLowerCase().split("\\s+");
        return new ArrayList<String>(Arrays.asList(queryTokensTable));
    }

    public void setAvailabilityQuery(BuddyAvailability availability) {
        mAvailability = availability;
    }

    private List<GenbandFriendDataObject> showAllFriends() {
        return BriaGraph.INSTANCE.INSTANCE.getGenbandContactModule().getFriendList();
    }

    private List<GenbandFriendDataObject> showOnlineFriends() {
        return BriaGraph.INSTANCE.INSTANCE.getGenbandContactModule().getFriendList(BuddyAvailability.Online);
    }
}
