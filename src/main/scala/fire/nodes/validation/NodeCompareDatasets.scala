package fire.nodes.validation

import fire.context.JobContext
import fire.workflowengine.Node

class NodeCompareDatasets extends Node with Serializable {

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    if (dataFrame == null || dataFrame1 == null) {
      throw new Exception("Did not get the 2 DataFrames as Inputs.")
    }

    // toMap keeps the last field when names repeat.
    val dataFrameMap = dataFrame.schema.fields.map(x => (x.name, x.dataType)).toMap
    val dataFrame1Map = dataFrame1.schema.fields.map(x => (x.name, x.dataType)).toMap

    if (dataFrameMap.size != dataFrame1Map.size) {
      jobContext.workflowctx().out(this, s"Number of fields in input datasets is not matching, first dataset as ${dataFrameMap.size} fields and second dataset as ${dataFrame1Map.size} fields.")
    } else {
      jobContext.workflowctx().out(this, s"Number of fields in input datasets is matched:  ${dataFrame1Map.size} fields.")
    }

    var allFieldsExist = true;
    // This counts down from the second dataset's field count once per type mismatch. It stays
    // equal to the size only when no shared field differs in type.
    var allDataTypeMatched = dataFrame1Map.size;
    var atlestOneColumn = false;
    for ((k, v) <- dataFrameMap) {
      if (!dataFrame1Map.contains(k)) {
        jobContext.workflowctx().out(this, s"Field  ${k}  is not exist in second dataset.")
        allFieldsExist = false;
      }
      if (dataFrame1Map.contains(k)) {
        atlestOneColumn = true;
        if (dataFrame1Map.get(k).get != v) {
          jobContext.workflowctx().out(this, s"Field  ${k}  datatype is not matched, In first dataset type is ${v} and in second dataset type is ${dataFrame1Map.get(k).get}.")
          allDataTypeMatched = allDataTypeMatched - 1
        }
      }
    }

    if (allFieldsExist) {
      jobContext.workflowctx().out(this, s"All Fields name matched between datasets.")
    }
    if (allDataTypeMatched == dataFrame1Map.size && atlestOneColumn) {
      jobContext.workflowctx().out(this, s"All Fields DataType matched between datasets.")
    }

    //Count match
    val dataFrameCount = dataFrame.count();
    val datFrame1Count = dataFrame1.count();
    if (dataFrameCount != datFrame1Count) {
      jobContext.workflowctx().out(this, s"Number of rows(counts) is not matching, first dataset as ${dataFrameCount} and second dataset as ${datFrame1Count}.")
    } else {
      jobContext.workflowctx().out(this, s"Number of rows(count) between two dataset is matched and rows(count) is: ${dataFrameCount}")
    }

    // Rows are compared only when every field of the first dataset exists in the second with the
    // same type and at least one column is shared. Otherwise the first dataset is passed on
    // unchanged and no diff outputs are produced.
    if(allFieldsExist== false || allDataTypeMatched != dataFrame1Map.size || atlestOneColumn==false){
      executeNextNodes(jobContext, dataFrame)
      return;
    }

    // Comparison of values
    // The rows compare by position, so the second dataset's columns are taken in the first one's
    // order, and any extra columns it has are left out.
    val second = dataFrame1.select(dataFrame.columns.map(dataFrame1.col): _*)

    /***
     * except: Returns a new Dataset
     * containing rows in this Dataset
     * but not in another Dataset.
     * This is equivalent to EXCEPT in SQL.
     */

    val df1 = dataFrame.except(second);

    /***
     * except: Returns a new Dataset
     * containing rows in this Dataset
     * but not in another Dataset.
     * This is equivalent to EXCEPT in SQL.
     */
    val df2 = second.except(dataFrame);

    /***
     * intersect: Returns a new Dataset
     * containing rows only in both this Dataset
     * and another Dataset.
     * This is equivalent to INTERSECT in SQL.
     */
    val df3 = dataFrame.intersect(second);

    // The outputs are rows only in the first, rows only in the second, and rows in both. except
    // and intersect drop duplicate rows, so repeated rows appear once.
    passDataFrameToNextNodes(jobContext, df1, df2, df3, null, null)
    executeNextNodes(jobContext, dataFrame)

  }
}
