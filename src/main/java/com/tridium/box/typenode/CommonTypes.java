/*
 * Holds a fixed list of type ids that the BOX type encoders treat as common, and answers by linear
 * scan whether a given id is on it. RegistryEncoderVisitor and ContractEncoderVisitor pass a
 * type's string id to isCommonType to decide between writing that type's full entry or only an
 * empty placeholder. The list is a public static array of string literals, and lookup relies on
 * Java interning those literals so that a reference comparison is enough.
 */
package com.tridium.box.typenode;

/**
 * Common Types cache list
 * 
 */
public final class CommonTypes
{
  
  /**
   * Returns true when typeId matches an entry of commonTypes. For example "baja:Object" is found,
   * while "baja:object" is not, because the match is exact and case-sensitive. A null typeId
   * throws NullPointerException at the intern call.
   */
  public static final boolean isCommonType(String typeId)
  {
    // Interning maps any equal string, such as one built by TypeInfo.toString, onto the same
    // instance as the literal, which is what makes the == test below a real content comparison.
    // Without it, an equal but separately built string would never match.
    typeId = typeId.intern();
    // Scans every entry in array order and returns on the first reference match, so the cost grows
    // with the list length.
    for (int i=0; i<commonTypes.length; ++i)
      if (commonTypes[i] == typeId)
        return true;
    // Reached only when no entry matched, including any id whose module prefix or name differs
    // from every listed one.
    return false;
  }
  
  /**
   * The private constructor keeps the class from being instantiated, since it only offers static
   * members.
   */
  private CommonTypes()
  {
  }

  /**
   * Ids take the form module:TypeName. Every entry is a string literal and so is already interned,
   * which means any id added here must also be a literal or an interned string for isCommonType to
   * find it. Order does not change the result, only how soon a match is found.
   */
  public static final String[] commonTypes = 
  {
    // interfaces
    "baja:IBoolean",
    "baja:IComparable",
    "baja:IDate",
    "baja:IEnum",
    "baja:IMixIn",
    "baja:INumeric",
    "baja:IService",
    "baja:ITime",
    "baja:IPropertyContainer",
    "baja:IPropertySpace",
                      
    // baja
    "baja:AbsTime",                                                         
    "baja:Blob",                  
    "baja:BitString",             
    "baja:Boolean",             
    "baja:Complex",               
    "baja:Component",             
    "baja:ComponentEvent",        
    "baja:ComponentEventMask",    
    "baja:Date",                  
    "baja:Double",                
    "baja:DynamicEnum",           
    "baja:Enum",                  
    "baja:EnumRange",             
    "baja:Facets",                
    "baja:Float",                 
    "baja:FrozenEnum",            
    "baja:Icon",                  
    "baja:Integer",               
    "baja:Interface",             
    "baja:Long",                  
    "baja:Number",                
    "baja:Object",                
    "baja:RelTime",               
    "baja:Simple",                
    "baja:Singleton",             
    "baja:String",                
    "baja:Struct",                
    "baja:Time",                  
    "baja:Topic",                 
    "baja:Value",                 
    "baja:Vector",
    "baja:ICategorizable",        
    "baja:CategoryMask",          
    "baja:OrdToCategoryMap",      
                              
    "baja:ICollection",           
    "baja:IList",                 
    "baja:ITable",  
    
    "baja:IDataRecoveryService",          
    "baja:IDataRecoverySource",           
    "baja:IDataRecoverySourceService",    
    "baja:IDataTable",            
    "baja:IDataValue",   
    
    "baja:IAgent",                
    "baja:IEncodable",            
    "baja:ILicensed",             
    "baja:ISession",              
                          
    "baja:Host",                  
    "baja:IpScheme",              
    "baja:IpHost",                
    "baja:LocalHost",        
    "baja:LocalScheme",           
    "baja:Ord",                   
    "baja:StationSessionScheme",  
    "baja:OrdList",               
    "baja:OrdScheme",             
    "baja:ModuleScheme",          
    "baja:Session",               
    "baja:ServiceScheme",         
    "baja:SlotScheme",            
    "baja:ViewScheme",            
                          
    "baja:ProxyComponentSpace",   
    "baja:IJobService",           
    "baja:INavNode",              
    "baja:NavRoot",               
    "baja:NavContainer",          
    "baja:RootScheme",            
    "baja:NavFileSpace",          
    "baja:NavFileNode",           
    "baja:ISpaceNode",            
    "baja:ComponentSpace",        
    "baja:Space",                 
    "baja:SpaceScheme",           
    "baja:HandleScheme",          
    "baja:Exporter",
         
    "baja:IStatus",               
    "baja:IStatusValue",          
    "baja:Status",                
    "baja:ICredentials",          
    "baja:IUserCredentials",      
    "baja:IProtected",            
    "baja:Password",              
    "baja:PasswordHistory",       
    "baja:Permissions",           
    "baja:PermissionsMap",        
    "baja:TimeZone",              
               
    "baja:Dimension",             
    "baja:Unit",                  
    "baja:BitSet",                
    "baja:ClassSpec",             
    "baja:DaysOfWeekBits",        
    "baja:EnumSet",  
    "baja:FacetsMap",             
    "baja:Folder",                
    "baja:Format",                
    "baja:NameList",              
    "baja:NameMap",               
    "baja:Notification",          
    "baja:ServiceContainer",      
    "baja:TypeSpec",              
    "baja:Uuid",                  
    "baja:Worker",                 
    "baja:WsAnnotation",
    "baja:IFormatPropertyHandler",
                              
    "baja:VirtualComponent",              
    "baja:VirtualComponentSpace",         
    "baja:VirtualGateway",                
    "baja:VirtualScheme",
                 
    "app:AppFolder",              
    "app:IAppFolder",             
    "app:IAppComponent",
    "baja:EmptyTable",            
    "baja:GenericTable",          
    "baja:ISortableTable",
    "baja:DataRecoveryComponentRecorder",
    "baja:DataRecoveryComponentEvent",                  
                              
    "baja:DataRow",               
    "baja:DataTable",             
    "baja:ToDataTable",           
    "baja:IPlatform",             
    "baja:NullPlatform",          
    "baja:ModuleNavNode",         
    "baja:ModuleTypesContainer",  
    "baja:TypeNavNode",           
    "baja:ServiceEvent",          
                          
    "baja:StationScheme",         
    "baja:TempUnrestrictedFolder",
    "baja:IGatewaySpace",         
    "baja:Gateway",               
      
    "bajaScript:IBajaScriptWebApp",

    // box
    "box:BoxChannel",
    "box:RegistryChannel",   
    "box:ServerSessionChannel",
    "box:OrdChannel",
    "box:SysChannel",
    "box:IServerSideCallHandler",
    "box:BoxCollection",
    "box:BoxTable",
    
    // fox
    
    "fox:FoxScheme",
  
    // http
    
    "net:HttpScheme",
    
    "app:IWebApp",
    "web:IMobilePxView",
    "app:IMobileWebApp",
    "web:IMobileWebView",    
    "web:IMobileWebOperationalView",
    
    // driver
    
    "driver:DriverContainer",    
  };
}
