/*
 * Keeps per-user settings in a preference file named by the uid, chiefly a capped list of call
 * records. The records are stored as one string: a fixed prefix, then one JSON object per line,
 * newest first. Reading parses that string into a Vector. Adding reads the list, trims it, puts
 * the new record at the front and rewrites the whole string.
 */
package net.caldara.schoolhelper

import android.content.Context
import android.content.SharedPreferences
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.caldara.schoolhelper.model.CallRecord
import net.caldara.schoolhelper.model.Contacts
import java.util.Vector

class UserProfile(val uid:Long) {
    private val preference: SharedPreferences by lazy {
        App.applicationContext.getSharedPreferences(CONFIG_PATH+uid, Context.MODE_PRIVATE)
    }
    private val rxPreference: RxSharedPreferences = RxSharedPreferences.create(preference)
    var easemobMap = mapOf<String,Contacts>()

    companion object {

        private var CONFIG_PATH = "USER_CONFIG_"
        private var CALL_RECORD = "call_record"
        private var VECTOR_PREFIX = "vector:"
        private var MAX_RECORD = 50
    }


    fun getCallRecord():Vector<CallRecord>{
        val vector = Vector<CallRecord>()
        val record = rxPreference.getString(CALL_RECORD).get()
        // A value no longer than the bare prefix holds no records, so the Vector stays empty.
        if(record.length > VECTOR_PREFIX.length){
            record.substring(VECTOR_PREFIX.length).split("\n").forEach { callRecord ->
                vector.add(Gson().fromJson(callRecord, object: TypeToken<CallRecord>() {}.type))
            }
        }
        return vector
    }

    fun addCallRecord(record:CallRecord){
        val vector = getCallRecord()
        // At MAX_RECORD entries the last and oldest record is dropped, so the list holds at most
        // 50 after the new one is added.
        if(vector.size >= MAX_RECORD)
                vector.removeAt(vector.size - 1)

        vector.add(0, record)
        val sb = StringBuilder(VECTOR_PREFIX)
        vector.forEach { call ->
            if(sb.length>VECTOR_PREFIX.length)
                sb.append("\n"+Gson().toJson(call))
            else
                sb.append(Gson().toJson(call))
        }
        rxPreference.getString(CALL_RECORD).set(sb.toString())
    }

    fun clearCallRecord(){
        // Storing only the prefix makes getCallRecord return an empty Vector.
        rxPreference.getString(CALL_RECORD).set(VECTOR_PREFIX)
    }


}
