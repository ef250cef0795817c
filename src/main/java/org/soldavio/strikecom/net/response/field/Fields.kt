/*
 * Gson fills eight lists of FieldItem from one JSON response, one list per reference category, and
 * getFullList flattens them into one list. Before returning its list, each private getter sets
 * every item's type to a category constant from Setting.Param. The category therefore comes from
 * the list an item arrived in, overwriting any type the server sent. The stamping changes the
 * stored items themselves, so repeated calls hand back the same objects with the same type.
 */
package org.soldavio.strikecom.net.response.field

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.soldavio.strikecom.util.Setting.Param

class Fields {

    @SerializedName("networks")
    @Expose
    private var networks: MutableList<FieldItem> = mutableListOf()

    @SerializedName("eventTypes")
    @Expose
    private var eventTypes: List<FieldItem> = mutableListOf()

    @SerializedName("conflictReasons")
    @Expose
    private var conflictReasons: List<FieldItem> = mutableListOf()

    @SerializedName("conflictResults")
    @Expose
    private var conflictResults: List<FieldItem> = mutableListOf()

    @SerializedName("eventStatuses")
    @Expose
    private var eventStatuses: List<FieldItem> = mutableListOf()

    @SerializedName("industries")
    @Expose
    private var industries: List<FieldItem> = mutableListOf()

    @SerializedName("claimTypes")
    @Expose
    private var complains: List<FieldItem> = mutableListOf()

    @SerializedName("countries")
    @Expose
    private var countries: List<FieldItem> = mutableListOf()
    private fun getComplains(): List<FieldItem> {
        complains.let {
            it.forEach {
                it.type = Param.TABLE_COMPLAIN
            }
        }

        return complains
    }

    private fun getCountries(): List<FieldItem> {
        countries.let {
            it.forEach {
                it.type = Param.TABLE_COUTRIES
            }
        }

        return countries
    }


    private fun getIndstries(): List<FieldItem> {
        industries.let {
            it.forEach {
                it.type = Param.TABLE_INDYSTRIES
            }
        }

        return industries
    }

    private fun getNetworks(): List<FieldItem> {
        networks.let {
            it.forEach {
                it.type = Param.TABLE_NETWORKS
            }
        }
        return networks
    }

    private fun getReasons(): List<FieldItem> {
        conflictReasons.let {
            it.forEach {
                it.type = Param.TABLE_CAUSES
            }
        }
        return conflictReasons
    }

    private fun getResults(): List<FieldItem> {
        conflictResults.let {
            it.forEach {
                it.type = Param.TABLE_RESULTS
            }
        }

        return conflictResults
    }

    private fun getStatuses(): List<FieldItem> {
        eventStatuses.let {
            it.forEach {
                it.type = Param.TABLE_STATUSES
            }
        }
        return eventStatuses

    }

    /**
     * Only event types also copy id into idServer, so these rows use the server id as their Room
     * key; items from the other lists keep whatever idServer they already hold.
     */
    private fun getTypes(): List<FieldItem> {
        eventTypes.let {
            it.forEach {
                it.type = Param.TABLE_TYPES
                it.idServer = it.id
            }
        }

        return eventTypes
    }

    /**
     * Builds a new list on each call in a fixed order: types, reasons, results, statuses,
     * industries, complains, countries, networks. An empty source list adds nothing, and the items
     * themselves are shared with this object.
     */
    fun getFullList(): List<FieldItem> {

        return mutableListOf<FieldItem>().also { list ->

            list.addAll(getTypes())
            list.addAll(getReasons())
            list.addAll(getResults())
            list.addAll(getStatuses())
            list.addAll(getIndstries())
            list.addAll(getComplains())
            list.addAll(getCountries())
            list.addAll(getNetworks())

        }

    }

}
