/*
 * Chooses between online and offline implementations of five repositories: school, learner, class,
 * staff and assessment. The choice rests on a connectivity check against the held Android context.
 * Each property has a custom getter that runs on every read, so every access builds a fresh
 * repository and repeats the check. A caller that keeps a returned instance keeps whichever mode
 * was picked at that moment. A null context skips the check and yields the offline variant, which
 * then receives null.
 */
package za.org.zalvatro.data

import android.content.Context

import za.org.zalvatro.common.android.isConnected
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOffline
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOnline
import za.org.zalvatro.data.repositories.AssessmentRepository.IAssessmentRepository
import za.org.zalvatro.data.repositories.ClassRepository.ClassRepositoryOffline
import za.org.zalvatro.data.repositories.ClassRepository.ClassRepositoryOnline
import za.org.zalvatro.data.repositories.ClassRepository.IClassRepository
import za.org.zalvatro.data.repositories.LearnerRepository.ILearnerRepository
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOffline
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOnline
import za.org.zalvatro.data.repositories.SchoolRepository.ISchoolRepository
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepositoryOffline
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepositoryOnline
import za.org.zalvatro.data.repositories.StaffRepository.IStaffRepository
import za.org.zalvatro.data.repositories.StaffRepository.StaffRepositoryOffline
import za.org.zalvatro.data.repositories.StaffRepository.StaffRepositoryOnline

/**
 * The nullable context is the only state held and is passed unchanged into whichever repository is
 * built, so one facade can be read repeatedly and each read reflects current connectivity.
 */
class DataFacade(private val context: Context?) {

    val schoolRepository: ISchoolRepository get() {
        // Inside let, context is smart-cast to non-null because it is a private val, so both
        // constructors in this branch receive a non-null value even though they reference context
        // rather than it.
        context?.let {
            return if(isConnected(it)) {
                SchoolRepositoryOnline(context)
            }
            else {
                SchoolRepositoryOffline(context)
            }
        }
        // Reached only when context is null; the offline repository is then constructed with null.
        return SchoolRepositoryOffline(context)
    }

    val learnerRepository: ILearnerRepository get() {
        context?.let {
            return if(isConnected(it)) {
                LearnerRepositoryOnline(context)
            }
            else {
                LearnerRepositoryOffline(context)
            }
        }
        return LearnerRepositoryOffline(context)
    }

    val classRepository: IClassRepository get() {
        context?.let {
            return if(isConnected(it)) {
                ClassRepositoryOnline(context)
            }
            else {
                ClassRepositoryOffline(context)
            }
        }
        return ClassRepositoryOffline(context)
    }

    val staffRepository: IStaffRepository get() {
        context?.let {
            return if(isConnected(it)) {
                StaffRepositoryOnline(context)
            }
            else {
                StaffRepositoryOffline(context)
            }
        }
        return StaffRepositoryOffline(context)
    }

    val assessmentRepository: IAssessmentRepository get() {
        context?.let {
            return if(isConnected(it)) {
                AssessmentRepositoryOnline(context)
            }
            else {
                AssessmentRepositoryOffline(context)
            }
        }
        return AssessmentRepositoryOffline(context)
    }
}
